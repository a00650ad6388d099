package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    
    private val _acsDevices = MutableStateFlow<List<AcsDeviceDetail>>(emptyList())
    
    
    
    /**
     * Fetch ACS devices from a configured ACS base URL (Basic Auth when provided).
     * A JSON array body is parsed item by item; any other body is parsed as a single device.
     */
    suspend fun fetchAcsDevicesPaged(limit: Int, skip: Int): Pair<Boolean, List<AcsDeviceDetail>> {
        return try {
            withContext(Dispatchers.IO) { val cfg = getSavedAcsConfig()

                // A disabled or hostless config fails without any network call.
                if (!cfg.enabled) return@withContext Pair(false, emptyList())

                if (cfg.host.isBlank()) return@withContext Pair(false, emptyList())

                val endpoint = "${cfg.protocol}://${cfg.host}:${cfg.port}"
                        .trimEnd('/') + "/devices/?limit=${limit}&skip=${skip}"

                val url = java.net.URL(endpoint)
                val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    // The header is sent only when a username is set; an empty password is still
                    // sent.
                    if (cfg.username.isNotBlank()) {
                        val auth = "${cfg.username}:${cfg.password}"
                        // NO_WRAP keeps the encoded credentials on one header line.
                        val basic = android.util.Base64.encodeToString(
                            auth.toByteArray(Charsets.UTF_8),
                            android.util.Base64.NO_WRAP
                        )
                        setRequestProperty("Authorization", "Basic $basic")
                    }
                    setRequestProperty("Accept", "application/json")
                }

                conn.connect()
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    return@withContext Pair(false, emptyList())
                }

                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                val out = mutableListOf<AcsDeviceDetail>()

                try {
                    val arr = org.json.JSONArray(body)
                    for (i in 0 until arr.length()) {
                        val item = arr.opt(i)
                        // Nested objects and arrays are turned back into JSON text so the parser
                        // sees each item on its own.
                        val raw = when (item) {
                            is org.json.JSONObject -> item.toString()
                            is org.json.JSONArray -> item.toString()
                            else -> item?.toString() ?: ""
                        }

                        val dto = try {
                            parseAcsDeviceRawToDetail(raw)
                        } catch (_: Exception) {
                            null
                        }

                        // Entries the parser rejects are kept as raw wrappers rather than dropped.
                        // Only blank entries are lost.
                        if (dto != null) {
                            out.add(dto)
                        } else if (raw.isNotBlank()) {
                            out.add(AcsDeviceDetail(raw))
                        }
                    }
                } catch (e: Exception) {
                    val dto = try {
                        parseAcsDeviceRawToDetail(body)
                    } catch (_: Exception) {
                        null
                    }
                    if (dto != null) out.add(dto)
                }

                Pair(true, out)
      }
            } catch (_: Exception) { Pair(false, emptyList()) }
        }
    
    /**
     * Chunked fetch helper that returns devices and used for incremental loading.
     */
    suspend fun fetchAcsDevicesChunked(
        skip: Int = 0,
        chunkSize: Int = 50
    ): Pair<Boolean, List<AcsDeviceDetail>> {
        // Simply delegate to the paged implementation - caller can manage skip increments
        return fetchAcsDevicesPaged(chunkSize, skip)
    }
    
    /**
     * Orchestrator for incremental loads: fetches a chunk, merges new devices into
     * the internal `_acsDevices` StateFlow (dedupes by deviceId), and returns
     * success/failure and an error message if any.
     */
    suspend fun loadMoreAcsDevicesChunk(
        skip: Int = 0,
        chunkSize: Int = 50
    ): Pair<Boolean, String?> {
        return try {
            withContext(Dispatchers.IO) { val (ok, list) = fetchAcsDevicesChunked(skip, chunkSize)

                // On a failed fetch the current list is left untouched.
                if (!ok) return@withContext Pair(false, "Failed to fetch chunk")

                // Merge deduplicating by deviceId
                try {
                    val current = _acsDevices.value.toMutableList()
                    // Deduplication keeps the first entry seen for a deviceId, so newer data never
                    // replaces an existing entry. Repeats within one chunk are dropped too.
                    val existingIds = current.map { it.deviceId}.toMutableSet()

                    for (d in list) {
                        if (!existingIds.contains(d.deviceId)) {
                            current.add(d)
                            existingIds.add(d.deviceId)
                   }
                    }
                    // Assigning once means collectors see one update per chunk rather than one per
                    // device.
                    _acsDevices.value = current
                } catch (_: Exception) {}

                Pair(true, null)
      }
            } catch (e: Exception) { 
                Pair(false, e.message)
            }
        }
    /**
     * Public helper to reset ACS device list before a fresh paged load.
     */
    fun clearAcsDevices() {
        try {
            _acsDevices.value = emptyList()
        } catch (_: Exception) {
        }
    }
    
    suspend fun updateWanConfig(
        deviceId: String,
        connectionIndex: Int,
        connectionType: String,
        parameters: Map<String, Any>
    ): Pair<Boolean, String?> {
        return try {
            withContext(Dispatchers.IO) { updateWanConfigRequest(
                    connectionIndex,
                    connectionType,
                    parameters,
                    this@MikroTikViewModel,
                    deviceId
                ) }
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    /**
     * Advanced summon through the ACS API.
     */
    suspend fun summonDeviceAdvanced(deviceId: String): Pair<Boolean, String?> {
        return try {
            val (ok, resp) = summonDeviceViaApi(deviceId)
            // On success the API response is replaced by a fixed message.
            if (ok) Pair(true, "Device summon submitted") else Pair(false, resp)
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }
    

}

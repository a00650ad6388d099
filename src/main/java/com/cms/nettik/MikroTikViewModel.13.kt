package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    suspend fun summonDeviceViaApi(deviceId: String): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            if (cfg.host.isBlank()) return@withContext Pair(false, "ACS host empty")

            // Task endpoint: POST /devices/{id}/tasks?connection_request
            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            val path = base.trimEnd(*charArrayOf()) + "/devices/" + java.net.URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"
            val url = URL(path)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            if (cfg.username.isNotBlank()) {
                val token = "${cfg.username}:${cfg.password}"
                val b64 = android.util.Base64.encodeToString(
                    token.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $b64")
            }
            conn.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("name", "connection_request").toString()
            conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
            val code = try { conn.responseCode } catch (e: Exception) { -1 }
            // Falls back to the error stream when the response body can't be read
            val responseText = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            conn.disconnect()
            return@withContext if (code in 200..299) Pair(true, responseText) else Pair(false, "HTTP $code: $responseText")
        }
    } catch (e: Exception) {
        Pair(false, e.message)
    }

    // verify ACS connectivity using provided config
    suspend fun testAcsConnection(config: AcsConfig): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val base = "${config.protocol}://${config.host}:${config.port}"
            val devicesUrl = base.trimEnd('/') + "/devices/"
            val url = URL(devicesUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (config.username.isNotBlank()) {
                val token = "${config.username}:${config.password}"
                val b64 = android.util.Base64.encodeToString(
                    token.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $b64")
            }
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            if (code in 200..299) {
                conn.disconnect()
                return@withContext Pair(true, null)
            }
            val err = try { conn.errorStream?.bufferedReader()?.use { it.readText() } } catch (e: Exception) { null }
            conn.disconnect()
            return@withContext Pair(false, "HTTP $code: ${err ?: ""}")
        }
    } catch (e: Exception) {
        Pair(false, e.message)
    }

    // fetch list of devices from ACS using the saved config
    suspend fun fetchAcsDevices(): Pair<Boolean, List<String>> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, emptyList())
            if (cfg.host.isBlank()) return@withContext Pair(false, emptyList())
            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            val url = URL(base.trimEnd(*charArrayOf()) + "/devices/")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (cfg.username.isNotBlank()) {
                val token = "${cfg.username}:${cfg.password}"
                val b64 = android.util.Base64.encodeToString(token.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic $b64")
            }
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return@withContext Pair(false, listOf("HTTP $code"))
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // devices endpoint may return array of objects
            try {
                val arr = JSONArray(text)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    if (obj != null) {
                        val id = obj.optString("", obj.optString("DeviceID", obj.optString("name", obj.toString())))
                        list.add(id)
                    } else {
                        list.add(arr.optString(i))
                    }
                }
                return@withContext Pair(true, list)
            } catch (e: Exception) {
                // fallback: return raw text
                return@withContext Pair(true, listOf(text))
            }
        }
    } catch (e: Exception) {
        Pair(false, listOf(e.message ?: "error"))
    }
}

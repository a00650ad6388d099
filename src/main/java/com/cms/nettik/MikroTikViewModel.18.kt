package com.cms.nettik

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * addWanBridge(deviceId, preferredIndex, parameters)
     * - Fetches device, inspects WANConnectionDevice indices, picks preferred index if free, otherwise the first free index
     * - Sends addObject(WANConnectionDevice), re-reads the device to find the created index,
     * then sets the provided parameters and enables the connection (Enable=1)
     * - Returns Pair(true, "Created WAN connection at index N") or Pair(false, "error")
     */
    suspend fun addWanBridge(deviceId: String, preferredIndex: Int?, parameters: Map<String, Any>): Pair<Boolean, String?> {
        return try {
            withContext(Dispatchers.IO) {
                val cfg = getSavedAcsConfig()
                if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
                val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"

                // fetch device raw to examine existing WANConnectionDevice indices
                val (fok, fbody) = fetchAcsDeviceRaw(deviceId)
                if (!fok) return@withContext Pair(false, "Failed to fetch device info: $fbody")

                // detect existing indices under InternetGatewayDevice.WANDevice.1.WANConnectionDevice
                val found = mutableSetOf<Int>()
                // The body may be a JSON array or a single object. If neither parses, j is null
                // and no indices are collected, so every slot counts as free.
                val j = try { JSONArray(fbody) } catch (e: Exception) { try { JSONObject(fbody) } catch (ee: Exception) { null } }
                try { collectWanIndices(found, j) } catch (_: Exception) {}

                // policy: always determine index to create via addObject; then inspect device again to determine which index was created

                // Phase 1: addObject(WANConnectionDevice) only
                val maxIndex = 32
                // predicted slot, used when the created index cannot be detected afterwards
                var chosen = if (preferredIndex != null && preferredIndex in 1..maxIndex && !found.contains(preferredIndex)) {
                    // The preferred index is kept only when it lies in 1..32 and is not already
                    // present.
                    preferredIndex
                } else {
                    // pick smallest free inside 1..maxIndex
                    var c = 1
                    // This finds the smallest unused index, e.g. found {1,2,4} gives 3. If all of
                    // 1..32 are taken, the call fails before any task is posted.
                    while (c <= maxIndex && found.contains(c)) c++
                    if (c > maxIndex) return@withContext Pair(false, "No available WANConnectionDevice slots")
                    c
                }

                // perform addObject
                val connUrl = base.trimEnd('/') + "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"
                val parentPath = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice"
                val addObj = JSONObject()
                addObj.put("name", "addObject")
                addObj.put("objectName", parentPath)
                val (codeAdd, respAdd) = postTask(connUrl, cfg, addObj.toString())
                if (codeAdd !in 200..299) return@withContext Pair(false, "addObject failed: HTTP $codeAdd: $respAdd")

                // Now re-check device to find actually created index (wait briefly)
                try { Thread.sleep(2000) } catch (_: Exception) {}
                // The 2 s sleep above blocks this IO thread. It gives the device time to report
                // the new object before the refetch.
                val (fok2, fbody2) = fetchAcsDeviceRaw(deviceId)
                if (!fok2) return@withContext Pair(false, "Failed to refresh device info after addObject: $fbody2")
                val found2 = mutableSetOf<Int>()
                val j2 = try { JSONArray(fbody2) } catch (e: Exception) { try { JSONObject(fbody2) } catch (ee: Exception) { null } }
                try { collectWanIndicesAfter(found2, j2) } catch (_: Exception) {}
                // find difference (new index) - assume the smallest new index
                val newIndexCandidates = found2.subtract(found)
                if (newIndexCandidates.isNotEmpty()) {
                    // The set is non-empty here, so the fallback never applies. If several indices
                    // appeared, the smallest one wins.
                    chosen = newIndexCandidates.minOrNull() ?: chosen
                }

                val newIndex = chosen
                // determine connection type from provided parameters (ConnectionType) or username/password presence
                val ctype = run {
                    val requestedType = (parameters["ConnectionType"]?.toString() ?: parameters["connectionType"]?.toString())
                    if (!requestedType.isNullOrBlank()) {
                        val lower = requestedType.lowercase()
                        // Any type containing "ppp" in any case, e.g. "PPPoE_Routed", selects ppp.
                        // Everything else, e.g. "IP_Routed", selects ip.
                        if (lower.contains("ppp")) "ppp" else "ip"
                    } else {
                        val uname = parameters["Username"] as? String
                        val pword = parameters["Password"] as? String
                        // A non-blank Username or Password alone selects ppp. Values that are not
                        // Strings are ignored.
                        if (uname.isNullOrBlank() && pword.isNullOrBlank()) "ip" else "ppp"
                    }
                }
                val nameVal = (parameters["Name"] as? String)

                val (okAddParams, respParams) = addWanConfig(deviceId, newIndex, ctype, nameVal, parameters)
                if (!okAddParams) return@withContext Pair(false, "Failed to set parameters: $respParams")

                // Ensure enabled
                val enableParams = mutableMapOf<String,String>()
                // This must match the ctype passed to addWanConfig, or Enable lands on a different
                // connection object than the one configured. Instance 1 is always used.
                val basePath = if (ctype == "ppp") "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$newIndex.WANPPPConnection.1" else "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$newIndex.WANIPConnection.1"
                enableParams["$basePath.Enable"] = "1"
                val (okEn, respEn) = setDeviceParameters(deviceId, enableParams)
                if (!okEn) return@withContext Pair(false, "Failed to enable connection: $respEn")

                Pair(true, "Created WAN connection at index $newIndex")
            }
        } catch (e: Exception) {
            // e.message may be null, so the String? in the result can be null even on failure.
            Pair(false, e.message)
        }
    }

    // Helper: collect WANConnectionDevice indices from parsed device object (before addObject)
    private fun collectWanIndices(found: MutableSet<Int>, obj: Any?) {
        try {
            if (obj is org.json.JSONObject) {
                // Only WANDevice.1 is inspected. Keys that are not integers are skipped.
                val cand = obj.optJSONObject("InternetGatewayDevice")?.optJSONObject("WANDevice")?.optJSONObject("1")?.optJSONObject("WANConnectionDevice")
                if (cand != null) {
                    val keys = cand.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        try { k.toIntOrNull()?.let { found.add(it) } } catch (_: Exception) {}
                    }
                }
            } else if (obj is org.json.JSONArray) {
                // For an array body, indices from every element are merged into one set.
                for (i in 0 until obj.length()) {
                    val e = obj.opt(i)
                    collectWanIndices(found, e)
                }
            }
        } catch (_: Exception) {}
    }

    // Helper to post task to the ACS tasks endpoint
    private fun postTask(endpoint: String, cfg: AcsConfig, payload: String): Pair<Int, String> {
        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.doOutput = true
        // Basic auth is sent only when a username is set. An empty password is still sent as
        // "user:".
        if (cfg.username.isNotBlank()) {
            val creds = "${cfg.username}:${cfg.password}".toByteArray()
            val basic = Base64.encodeToString(creds, Base64.NO_WRAP)
            conn.setRequestProperty("Authorization", "Basic $basic")
        }
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { os -> os.write(payload.toByteArray(Charsets.UTF_8)) }
        // A failure to get a response yields -1, which callers treat as outside 200..299.
        val code = try { conn.responseCode } catch (ex: Exception) { -1 }
        // Non-2xx replies throw on inputStream, so the error body is read instead. The result is
        // "" when neither stream is readable.
        val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (ex: Exception) { try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" } catch (e2: Exception) { "" } }
        try { conn.disconnect() } catch (_: Exception) {}
        return Pair(code, resp)
    }

    // Helper: collect WANConnectionDevice indices from parsed device object (after addObject)
    private fun collectWanIndicesAfter(found2: MutableSet<Int>, obj: Any?) {
        try {
            if (obj is org.json.JSONObject) {
                val cand = obj.optJSONObject("InternetGatewayDevice")?.optJSONObject("WANDevice")?.optJSONObject("1")?.optJSONObject("WANConnectionDevice")
                if (cand != null) {
                    val keys = cand.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        try { k.toIntOrNull()?.let { found2.add(it) } } catch (_: Exception) {}
                    }
                }
            } else if (obj is org.json.JSONArray) {
                for (i in 0 until obj.length()) {
                    val e = obj.opt(i)
                    collectWanIndicesAfter(found2, e)
                }
            }
        } catch (_: Exception) {}
    }

}

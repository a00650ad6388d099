package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 5 of the MikroTikViewModel class: the code that opens and closes
// the WebSocket connection to the ACS server and parses the messages it receives.
// Members used here and declared in other parts of the class:
//   private var wsConnected: Boolean
//   private var wsConnecting: Boolean
//   private fun buildWsUrl(cfg: AcsConfig): String
//   fun updateAcsDeviceFromRaw(deviceId: String, raw: String)
//   fun getSavedAcsConfig(): AcsConfig
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private val client = MikroTikClient()

    // Per-device raw JSON map (keyed by deviceId)
    private val _deviceJsonMap = MutableStateFlow<Map<String, String>>(emptyMap())

    // WebSocket client for ACS messages
    private var wsClient: okhttp3.OkHttpClient? = null
    private var wsSocket: okhttp3.WebSocket? = null

    private fun ensureWebSocket() {
        try {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return
            // Returns early while a socket is open or an open is in flight, so repeated calls
            // never start a second connection.
            if (wsSocket != null && wsConnected) return
            if (wsConnecting) return
            // Set before the asynchronous open so calls made before onOpen fires hit the guard
            // above.
            wsConnecting = true
            if (wsClient == null) wsClient = okhttp3.OkHttpClient()
            val url = buildWsUrl(cfg)
            val reqB = okhttp3.Request.Builder().url(url)
            if (cfg.username.isNotBlank()) {
                // Basic auth is added only when a username is set, e.g. "user:pass" becomes "Basic
                // dXNlcjpwYXNz".
                val cred = cfg.username + ":" + cfg.password
                val bytes = cred.toByteArray(Charsets.UTF_8)
                // NO_WRAP keeps the encoded value on one line, because a line break would split
                // the header.
                val auth = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                reqB.addHeader("Authorization", "Basic $auth")
            }
            val req = reqB.build()
            wsSocket = wsClient!!.newWebSocket(req, object : okhttp3.WebSocketListener() {
                override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                    wsConnected = true
                    wsConnecting = false
                }

                override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                    // Parse common ACS message shapes: look for _id/deviceId or nested provisioning body
                    try {
                        // Text that is not a JSON object yields null here instead of throwing.
                        val obj = try { org.json.JSONObject(text) } catch (_: Exception) { null }
                        if (obj != null) {
                            // Recursively search for an _id/deviceId/id in any nested objects/arrays
                            fun findInObj(j: org.json.JSONObject): Pair<String?, String?> {
                                try {
                                    // direct checks
                                    if (j.has("_id") && j.optString("_id").isNotBlank()) return Pair(j.optString("_id"), j.toString())
                                    if (j.has("deviceId") && j.optString("deviceId").isNotBlank()) return Pair(j.optString("deviceId"), j.toString())
                                    if (j.has("id") && j.optString("id").isNotBlank()) return Pair(j.optString("id"), j.toString())

                                    // check common wrapper keys
                                    val wrapperKeys = listOf("body", "data", "payload", "object", "message")
                                    // Wrapper keys are searched before any other key. For
                                    // {"event":"x","data":{"deviceId":"A1"}} this returns ("A1",
                                    // the data object).
                                    for (k in wrapperKeys) {
                                        if (j.has(k)) {
                                            val v = j.opt(k)
                                            if (v is org.json.JSONObject) {
                                                // check inside
                                                if (v.has("_id") || v.has("deviceId") || v.has("id")) {
                                                    // The first key present is used even if its value is
                                                    // blank. A blank value falls through to the
                                                    // recursive search below.
                                                    val idc = when {
                                                        v.has("_id") -> v.optString("_id")
                                                        v.has("deviceId") -> v.optString("deviceId")
                                                        else -> v.optString("id")
                                                    }
                                                    if (idc.isNotBlank()) return Pair(idc, v.toString())
                                                }
                                                val r = findInObj(v)
                                                if (r.first != null) return r
                                            } else if (v is org.json.JSONArray) {
                                                for (i in 0 until v.length()) {
                                                    val it = v.opt(i)
                                                    if (it is org.json.JSONObject) {
                                                        val r = findInObj(it)
                                                        if (r.first != null) return r
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // otherwise scan all values
                                    val keys = j.keys()
                                    // Depth-first scan of every remaining value, and the first
                                    // match found wins.
                                    while (keys.hasNext()) {
                                        val k = keys.next()
                                        val v = j.opt(k)
                                        if (v is org.json.JSONObject) {
                                            val r = findInObj(v)
                                            if (r.first != null) return r
                                        } else if (v is org.json.JSONArray) {
                                            for (i in 0 until v.length()) {
                                                val it = v.opt(i)
                                                if (it is org.json.JSONObject) {
                                                    val r = findInObj(it)
                                                    if (r.first != null) return r
                                                }
                                            }
                                        }
                                    }
                                } catch (_: Exception) {}

                                // (null, null) means no usable id was found, including when an
                                // exception stopped the search.
                                return Pair(null, null)
                            }

                            val (id, payload) = findInObj(obj)
                            if (id != null && id.isNotBlank()) {
                                val key = id
                                val json = payload ?: obj.toString()
                                // A new map is assigned so the StateFlow emits. A repeated id
                                // overwrites that device's earlier payload.
                                _deviceJsonMap.value = _deviceJsonMap.value + (key to json)
                                // Update the matching ACS device from the raw JSON
                                updateAcsDeviceFromRaw(key, json)
                            } else {
                                // Try array at root containing device objects
                                try {
                                    // Only the first element of a root array is examined. A
                                    // non-object element throws, and the exception is swallowed.
                                    val arr = org.json.JSONArray(text)
                                    if (arr.length() > 0) {
                                        val first = arr.getJSONObject(0)
                                        val idc = when {
                                            first.has("_id") -> first.optString("_id")
                                            first.has("deviceId") -> first.optString("deviceId")
                                            first.has("id") -> first.optString("id")
                                            else -> null
                                        }
                                        if (!idc.isNullOrBlank()) {
                                            _deviceJsonMap.value = _deviceJsonMap.value + (idc to first.toString())
                                            updateAcsDeviceFromRaw(idc, first.toString())
                                        }
                                    }
                                } catch (_: Exception) {}
                            }
                        }
                    } catch (_: Exception) {}
                }

                override fun onMessage(webSocket: okhttp3.WebSocket, bytes: okio.ByteString) {
                    // Binary frames are decoded as UTF-8 and parsed the same way as text frames.
                    onMessage(webSocket, bytes.utf8())
                }

                // Clearing the socket and the connected flag lets the next ensureWebSocket call
                // reconnect.
                override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                    wsConnected = false
                    wsSocket = null
                }

                // All three flags are reset so a later ensureWebSocket call can retry after a
                // failed or dropped connection.
                override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: okhttp3.Response?) {
                    wsConnected = false
                    wsSocket = null
                    wsConnecting = false
                }
            })
        } catch (_: Exception) {
            // Failures while building the request or socket, such as a malformed URL, leave the
            // same reset state as onFailure.
            wsSocket = null
            wsConnected = false
            wsConnecting = false
        }
    }

    private fun closeWebSocket() {
        // 1000 is the WebSocket normal-closure code. Errors from close are ignored, and the state
        // below is cleared regardless.
        try { wsSocket?.close(1000, "client_disconnect") } catch (_: Exception) {}
        wsSocket = null
        wsConnected = false
        wsConnecting = false
    }

}

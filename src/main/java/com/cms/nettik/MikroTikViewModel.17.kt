package com.cms.nettik

import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
        suspend fun setDeviceParameters(deviceId: String, parameterValues: Map<String, String>): Pair<Boolean, String?> {
            // Runs on the IO dispatcher and tries the object, pair and associative request formats in turn
            return try {
                withContext(Dispatchers.IO) {
                    val cfg = getSavedAcsConfig()
                    if (!cfg.enabled) {
                        return@withContext Pair(false, "ACS disabled")
                    }
                    // The device id is URL-encoded so an id with spaces or slashes stays within
                    // one path segment.
                    val endpoint = "${cfg.protocol}://${cfg.host}:${cfg.port}".trimEnd('/') +
                        "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"

                    // Format 1: list of {name, value} objects
                    val rootObj = JSONObject()
                    rootObj.put("name", "setParameterValues")
                    val arrObj = JSONArray()
                    // An empty map still posts, with an empty parameterValues array.
                    for ((key, value) in parameterValues) {
                        val item = JSONObject()
                        item.put("name", key)
                        item.put("value", toTypedValue(value))
                        arrObj.put(item)
                    }
                    rootObj.put("parameterValues", arrObj)
                    val payloadObj = rootObj.toString()
                    val (code1, resp1) = doPost(endpoint, cfg, payloadObj)
                    if (code1 in 200..299) {
                        Log.d("MikroTikViewModel", "ACS setParameterValues success (format: objects) code=$code1")
                        // The refresh is launched in viewModelScope, so it is not awaited and this
                        // call returns without waiting for it.
                        viewModelScope.launch { refreshDeviceAfterAcsWrite(deviceId) }
                        return@withContext Pair(true, resp1)
                    }
                    Log.d("MikroTikViewModel", "ACS setParameterValues failed (objects) code=$code1 resp=${resp1.take(1024)}")

                    // Format 2: list of [name, value] pairs
                    val rootArrForm = JSONObject()
                    rootArrForm.put("name", "setParameterValues")
                    val arrPairs = JSONArray()
                    for ((key, value) in parameterValues) {
                        val item = JSONArray()
                        item.put(key)
                        item.put(toTypedValue(value))
                        arrPairs.put(item)
                    }
                    rootArrForm.put("parameterValues", arrPairs)
                    val payloadArr = rootArrForm.toString()
                    val (code2, resp2) = doPost(endpoint, cfg, payloadArr)
                    if (code2 in 200..299) {
                        Log.d("MikroTikViewModel", "ACS setParameterValues success (format: pairs) code=$code2")
                        viewModelScope.launch { refreshDeviceAfterAcsWrite(deviceId) }
                        return@withContext Pair(true, resp2)
                    }
                    Log.d("MikroTikViewModel", "ACS setParameterValues failed (pairs) code=$code2 resp=${resp2.take(1024)}")

                    // Format 3: associative object name -> value
                    try {
                        val rootMap = JSONObject()
                        rootMap.put("name", "setParameterValues")
                        val mapObj = JSONObject()
                        for ((key, value) in parameterValues) {
                            mapObj.put(key, toTypedValue(value))
                        }
                        rootMap.put("parameterValues", mapObj)
                        val payloadMap = rootMap.toString()
                        val (code3, resp3) = doPost(endpoint, cfg, payloadMap)
                        if (code3 in 200..299) {
                            Log.d("MikroTikViewModel", "ACS setParameterValues success (format: associative) code=$code3")
                            viewModelScope.launch { refreshDeviceAfterAcsWrite(deviceId) }
                            return@withContext Pair(true, resp3)
                        }
                        Log.d("MikroTikViewModel", "ACS setParameterValues failed (associative) code=$code3 resp=${resp3.take(1024)}")
                        // The failure report uses the pairs attempt's status, falling back to the
                        // objects attempt only when the pairs attempt got no status; the
                        // associative attempt's own status is not reported.
                        val lastCode = if (code2 != -1) code2 else code1
                        // A blank pairs response falls back to the objects response text.
                        val lastResp = if (resp2.isNotBlank()) resp2 else resp1
                        // With no status code, the raw response text is returned without the "HTTP
                        // code:" prefix.
                        if (lastCode == -1) {
                            Pair(false, lastResp)
                        } else {
                            Pair(false, "HTTP $lastCode: $lastResp")
                        }
                    } catch (e: Exception) {
                        val lastCode = if (code2 != -1) code2 else code1
                        val lastResp = if (resp2.isNotBlank()) resp2 else resp1
                        // A non-null exception message takes precedence over the earlier status
                        // and response.
                        Pair(false, e.message ?: if (lastCode != -1) "HTTP $lastCode: $lastResp" else lastResp)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown while reading the config or building the request come back as
                // (false, message), where the message may be null.
                Pair(false, e.message)
            }
        }
        private fun doPost(endpoint: String, cfg: AcsConfig, payload: String): Pair<Int, String> {
            val url = java.net.URL(endpoint)
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            // Each attempt can wait up to 30 s to connect and 30 s to read, so three failed
            // attempts can take about 180 s.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.doOutput = true

            // Basic auth only when a username is configured
            if (cfg.username.isNotBlank()) {
                // NO_WRAP keeps the encoded credentials on one line; a line break would corrupt
                // the header.
                val auth = Base64.encodeToString(
                    "${cfg.username}:${cfg.password}".toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $auth")
            }
            conn.setRequestProperty("Content-Type", "application/json")
            android.util.Log.d("MikroTikViewModel", "ACS POST payload: ${payload.take(1024)}")
            // The body is written and the stream closed before responseCode is read.
            conn.outputStream.use { os ->
                os.write(payload.toByteArray(Charsets.UTF_8))
            }

            // A failed status read becomes -1, which the failure report below treats as "no HTTP
            // status received".
            val code = try { conn.responseCode } catch (_: Exception) { -1 }
            val resp = try {
                // For error statuses inputStream throws, so the body is read from errorStream; a
                // null or unreadable errorStream yields "".
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                try {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: Exception) { "" }
            }
            try { conn.disconnect() } catch (_: Exception) {}
            android.util.Log.d("MikroTikViewModel", "ACS POST to $endpoint -> code=$code resp=${resp.take(2048)}")
            return Pair(code, resp)
        }

        // Converts a string to Boolean, Long or Double when it parses as one; otherwise keeps the string
        private fun toTypedValue(v: String): Any {
            return try {
                // Case-insensitive, so "TRUE" and "False" become booleans.
                if (v.equals("true", true)) return true
                if (v.equals("false", true)) return false
                // Long is tried before Double so "42" stays the integer 42 rather than 42.0; "1.5"
                // becomes 1.5 and "1e3" becomes 1000.0.
                v.toLongOrNull()?.let { return it }
                v.toDoubleOrNull()?.let { return it }
                v
            } catch (_: Exception) { v }
        }

    suspend fun addWanConfig(deviceId: String, connectionIndex: Int, connectionType: String, connectionName: String, parameters: Map<String, Any>): Pair<Boolean, String?> {
            return try {
                withContext(Dispatchers.IO) {
                    addWanConfigInBackground(connectionIndex, connectionType, connectionName, parameters, this@MikroTikViewModel, deviceId)
                }
            } catch (e: Exception) {
                // Exceptions are returned as (false, message) rather than thrown; the message may
                // be null.
                Pair(false, e.message)
            }
        }
}

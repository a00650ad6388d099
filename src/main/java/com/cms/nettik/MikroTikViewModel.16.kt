package com.cms.nettik

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Fetch raw ACS device record.
     * Returns Pair(success, body) where body is the server response body, or an error message on failure.
     */
    suspend fun fetchAcsDeviceRaw(deviceId: String): Pair<Boolean, String> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            // Filters by _id as a URL-encoded JSON query; deviceId "abc" becomes
            // %7B%22_id%22%3A%22abc%22%7D.
            val query = URLEncoder.encode(JSONObject(mapOf("_id" to deviceId)).toString(), "UTF-8")
            val urlStr = base.trimEnd('/') + "/devices/?query=" + query
            val url = URL(urlStr)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                if (cfg.username.isNotBlank()) {
                    val credentials = "${cfg.username}:${cfg.password}"
                    // NO_WRAP keeps the encoded credentials on one line, since a line break would
                    // corrupt the header.
                    val auth = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                    setRequestProperty("Authorization", "Basic $auth")
                }
                setRequestProperty("Accept", "application/json")
            }

            conn.connect()
            val code = conn.responseCode
            // Non-2xx replies return only the status code, and their body is never read.
            if (code !in 200..299) {
                conn.disconnect()
                return@withContext Pair(false, "HTTP $code")
            }

            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            Pair(true, body)
        }
    } catch (e: Exception) {
        // Timeouts and connection failures end up here too; a null message becomes "error".
        Pair(false, e.message ?: "error")
    }
}

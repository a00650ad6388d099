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
     * Returns (true, response body) on a 2xx status and (false, message) otherwise. Any exception
     * becomes (false, e.message), and that message may be null.
     */
    suspend fun deleteDevice(deviceId: String): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            // When disabled, this returns before any network call is made.
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            val base = cfg.protocol + "://" + cfg.host + ":" + cfg.port
            // The id is URL-encoded so characters such as '/' stay inside one path segment.
            val urlStr = base.trimEnd('/') + "/devices/" + URLEncoder.encode(deviceId, "UTF-8")
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // With a blank username, no Authorization header is sent at all.
            if (cfg.username.isNotBlank()) {
                val up = cfg.username + ":" + cfg.password
                // NO_WRAP keeps the Base64 token on one line, because a wrapped token would put a
                // newline inside the header value.
                val token = Base64.encodeToString(up.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic " + token)
            }
            conn.connect()
            val code = conn.responseCode
            // HttpURLConnection's inputStream throws on error statuses, so the body is read from
            // errorStream instead. If that is null too, the text is empty.
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" }
            conn.disconnect()
            if (code in 200..299) Pair(true, text) else Pair(false, "HTTP $code: $text")
        }
    } catch (e: Exception) { Pair(false, e.message) }

    suspend fun setDeviceParametersForDevice(
        deviceId: String,
        deviceName: String,
        simpleParams: Map<String, String>
    ): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            val base = cfg.protocol + "://" + cfg.host + ":" + cfg.port
            val urlStr = base.trimEnd('/') + "/devices/" + URLEncoder.encode(deviceId, "UTF-8") +
                "/tasks?connection_request"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            if (cfg.username.isNotBlank()) {
                val up = cfg.username + ":" + cfg.password
                val token = Base64.encodeToString(up.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic " + token)
            }
            // One [name, value, type] triple per parameter
            val values = JSONArray()
            for ((name, value) in simpleParams) {
                // Every value is sent as xsd:string, whatever the parameter's real type.
                values.put(JSONArray().put(name).put(value).put("xsd:string"))
            }
            val body = JSONObject().put("name", "setParameterValues").put("parameterValues", values)
            // Writing the body sends the request, so no explicit connect() is needed before
            // responseCode is read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" }
            conn.disconnect()
            if (code in 200..299) Pair(true, text) else Pair(false, "HTTP $code: $text")
        }
    } catch (e: Exception) { Pair(false, e.message) }

    suspend fun updateWifiConfig(
        deviceId: String,
        wifiSsid: String,
        wifiPassword: String,
        wlanIndex: Int = 1,
        securityMode: String = "WPA2PSK"
    ): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val params = mapOf(
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID" to wifiSsid,
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.BeaconType" to securityMode,
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.KeyPassphrase" to wifiPassword
            )
            setDeviceParametersForDevice(deviceId, deviceId, params)
        }
    } catch (e: Exception) { Pair(false, e.message) }

    /**
     * Returns full ACS device detail for a given device.
     */
    suspend fun getAcsDeviceDetail(deviceId: String): Pair<Boolean, AcsDeviceDetail?> =
        try {
            withContext(Dispatchers.IO) {
                val (ok, raw) = fetchAcsDeviceRaw(deviceId)
                if (!ok) return@withContext Pair(false, null)
                var detail: AcsDeviceDetail? = null
                try {
                    detail = parseAcsDeviceRawToDetail(raw)
                } catch (e: Exception) {
                }
                // A parse exception and a null parse result both come back as (false, null), the
                // same as a failed fetch.
                if (detail == null) Pair(false, null) else Pair(true, detail)
            }
        } catch (e: Exception) {
            Pair(false, null)
        }
}

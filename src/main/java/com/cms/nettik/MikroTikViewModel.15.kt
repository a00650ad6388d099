package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Fetch device info from the ACS for a given deviceId.
     * Returns Pair(success, message).
     */
    suspend fun fetchAcsDeviceInfo(deviceId: String): Pair<Boolean, String> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")

            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            val encoded = URLEncoder.encode(JSONObject(mapOf("" to deviceId)).toString(), "UTF-8")
            val u = URL("${base.trimEnd(*charArrayOf())}/devices/?query=$encoded")

            val conn = u.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (cfg.username.isNotBlank()) {
                val auth = "${cfg.username}:${cfg.password}"
                val encodedAuth = android.util.Base64.encodeToString(auth.toByteArray(), android.util.Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic $encodedAuth")
            }
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = conn.responseCode.toString()
                conn.disconnect()
                return@withContext Pair(false, "HTTP $err")
            }
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            // ACS returns an array of devices; choose the first match
            try {
                val arr = org.json.JSONArray(resp)
                if (arr.length() == 0) return@withContext Pair(false, "Device not found")
                val obj = arr.optJSONObject(0) ?: return@withContext Pair(false, "Invalid device JSON")

                // Friendly fields
                val pppoe = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.pppoeUsername").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.pppoeUsername2") }
                val sn = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.getSerialNumber").ifBlank { this@MikroTikViewModel.jsonValue(obj, "DeviceID.SerialNumber") }
                val pon = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.getponmode").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.getPONMode") }
                val model = this@MikroTikViewModel.jsonValue(obj, "DeviceID.ProductClass").ifBlank { this@MikroTikViewModel.jsonValue(obj, "DeviceID.productClass") }
                val lastInform = this@MikroTikViewModel.jsonValue(obj, "Events.Inform").ifBlank { this@MikroTikViewModel.jsonValue(obj, "Events.inform") }
                val ssid = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.SSID").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.SSID_ALL") }
                val active = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.activedevices").ifBlank { this@MikroTikViewModel.jsonValue(obj, "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations") }
                val rxPower = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.RXPower").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.RxPower") }
                val temperature = arrayOf(this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.gettemp"), this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.Temperature")).firstOrNullNonBlank()
                var pppoeIp = arrayOf(
                    this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.pppoeIP"),
                    this@MikroTikViewModel.jsonValue(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress"),
                    this@MikroTikViewModel.jsonValue(obj, "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.ExternalIPAddress"),
                    this@MikroTikViewModel.jsonValue(obj, "Device.IP.Interface.1.IPv4Address.1.IPAddress")
                ).firstOrNullNonBlank()
                val tr069Ip = arrayOf(this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.IPTR069"), this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.ManagementServer.ConnectionRequestURL")).firstOrNullNonBlank()

                // Build concise human-readable summary
                val sb = StringBuilder()
                sb.appendLine("Device ID: $deviceId")
                if (pppoe.isNotBlank()) sb.appendLine("PPPoE Username: $pppoe")
                if (sn.isNotBlank()) sb.appendLine("Serial Number: $sn")
                if (pon.isNotBlank()) sb.appendLine("${pon}")
                if (model.isNotBlank()) sb.appendLine("Product Class: $model")
                if (lastInform.isNotBlank()) sb.appendLine("Last Inform: $lastInform")
                if (ssid.isNotBlank()) sb.appendLine("SSID: $ssid")
                if (active.isNotBlank()) sb.appendLine("Active Clients: $active")
                if (rxPower.isNotBlank()) sb.appendLine("RX Power: $rxPower")
                if (temperature.isNotBlank()) sb.appendLine("Temperature: $temperature")
                if (pppoeIp.isNotBlank()) sb.appendLine("${pppoeIp}")
                if (tr069Ip.isNotBlank()) sb.appendLine("${tr069Ip}")

                sb.appendLine("\nRaw JSON:")
                sb.append(obj.toString(2))

                return@withContext Pair(true, sb.toString())
            } catch (e: Exception) {
                // If parsing fails, return raw response
                return@withContext Pair(true, resp)
            }
        }
    } catch (e: Exception) {
        Pair(false, e.message ?: "error")
    }

    private fun jsonValue(obj: Any?, path: String): String {
        if (obj == null) return ""
        var cur: Any? = obj
        val parts = path.split(*charArrayOf())
        for (p in parts) {
            if (cur is JSONObject && (cur as JSONObject).has(p)) {
                cur = (cur as JSONObject).opt(p)
            } else return ""
        }
        // cur may be JSONObject like {"_value": "..."} or primitive
        if (cur is JSONObject && (cur as JSONObject).has("_value")) {
            return (cur as JSONObject).opt("_value")?.toString() ?: ""
        }
        return cur?.toString() ?: ""
    }

    // Helper to find first non-blank string
    private fun Array<String>.firstOrNullNonBlank(): String {
        for (s in this) if (s.isNotBlank() && s != "") return s
        return ""
    }
}

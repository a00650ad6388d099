package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MikroTikViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Add WAN PPPoE connection (convenience wrapper around addWanBridge)
     */
    suspend fun addWanPpp(deviceId: String?, preferredIndex: Int? = null, parameters: Map<String, Any?>): Pair<Boolean, String?> {
        try {
            val username = parameters["Username"]?.toString() ?: ""
            val password = parameters["Password"]?.toString() ?: ""
            if (username.isBlank() || password.isBlank()) return Pair(false, "Username and Password required for PPPoE")
            val p = parameters.toMutableMap()
            p["ConnectionType"] = ""
            return addWanBridge(deviceId, preferredIndex, p)
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    /**
     * Delete a TR-069 WAN config
     */
    suspend fun deleteWanConfig(
        deviceId: String?,
        connectionIndex: Int,
        connectionType: String?,
        connectionName: String?,
        serviceList: String?,
        confirmTr069Delete: Boolean = false
    ): Pair<Boolean, String?> {
        try {
            return withContext(Dispatchers.IO) {
                com.cms.nettik.adapter.TR69Adapter.deleteConfig(
                    getApplication<Application>(),
                    GenieACSClient(savedAcsConfig),
                    deviceId!!,
                    connectionIndex,
                    connectionType,
                    connectionName,
                    serviceList,
                    confirmTr069Delete
                )
            }
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    suspend fun rebootDevice(deviceId: String): Pair<Boolean, String?> {
        try {
            return withContext(Dispatchers.IO) {
                val cfg = savedAcsConfig
                if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
                val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
                val url = java.net.URL(base.trimEnd(*charArrayOf()) + "/devices/" + java.net.URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                if (cfg.username.isNotBlank()) {
                    val basic = "${cfg.username}:${cfg.password}".toByteArray().let { b -> android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP) }
                    conn.setRequestProperty("Authorization", "Basic $basic")
                }
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    put("name", "reboot")
                }.toString()
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { "" }
                conn.disconnect()
                if (code in 200..299) Pair(true, resp) else Pair(false, "HTTP $code: $resp")
            }
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    suspend fun factoryResetDevice(deviceId: String): Pair<Boolean, String?> {
        try {
            return withContext(Dispatchers.IO) {
                val cfg = savedAcsConfig
                if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
                val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
                val url = java.net.URL(base.trimEnd(*charArrayOf()) + "/devices/" + java.net.URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                if (cfg.username.isNotBlank()) {
                    val basic = "${cfg.username}:${cfg.password}".toByteArray().let { b -> android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP) }
                    conn.setRequestProperty("Authorization", "Basic $basic")
                }
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    put("name", "factoryReset")
                }.toString()
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { "" }
                conn.disconnect()
                if (code in 200..299) Pair(true, resp) else Pair(false, "HTTP $code: $resp")
            }
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

}

/*
 * Checks whether an ACS server answers over HTTP by trying three paths in turn on the configured
 * protocol, host and port, returning (true, null) on the first reachable answer or (false, last
 * error) when none is.
 */
package com.cms.nettik

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL

internal fun probeAcsEndpoints(cfg: AcsConfig): Pair<Boolean, String?> {
    if (cfg.host.isBlank()) return Pair(false, "Host empty")
    val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
    val endpoints = listOf("/", "/devices/", "/virtual_parameters/")
    var lastErr: String? = null
    for (ep in endpoints) {
        try {
            // trimEnd avoids a doubled slash, since every path starts with one.
            val url = URL(base.trimEnd('/') + ep)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // Basic credentials are sent only when a username is set; the password may be empty.
            if (cfg.username.isNotBlank()) {
                val auth = "${cfg.username}:${cfg.password}"
                val basic = Base64.encodeToString(auth.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic $basic")
            }
            conn.connect()
            val code = conn.responseCode
            if (code in 200..299) {
                conn.disconnect()
                return Pair(true, null)
            }
            // a 404 on the devices endpoint still means the ACS is reachable
            if (code == 404 && ep == "/devices/") {
                conn.disconnect()
                return Pair(true, null)
            }
            // A failing code does not stop the loop; only the last path's error is reported.
            lastErr = "HTTP $code"
            conn.disconnect()
        } catch (e: Exception) {
            lastErr = e.message ?: "error"
        }
    }
    return Pair(false, lastErr)
}

package com.cms.nettik

import org.json.JSONArray
import org.json.JSONObject

// Internal helper: attempt to update WiFi configuration for the selected device and return a result pair
internal suspend fun MikroTikViewModel.updateWifiConfigResult(
    wifiSsid: String,
    securityMode: String,
    wifiPassword: String?,
    deviceId: String
): Pair<Boolean, String?> {
    // Basic validation
    if (wifiSsid.length !in 1..32) return Pair(false, "WiFi SSID must be between 1 and 32 characters")
    // Any securityMode other than exactly "None", including other casing, requires a password.
    if (securityMode != "None") {
        if (wifiPassword.isNullOrBlank()) return Pair(false, "WiFi Password is required for secured network")
        // Allowed length is 8 to 63 characters, so a 64-character key is rejected.
        if (wifiPassword.length < 8 || wifiPassword.length > 63) return Pair(false, "WiFi Password must be between 8 and 63 characters")
    }

    // Refresh device raw mapping (in case device reported new info); failures are ignored.
    try {
        fetchAcsDeviceRaw(deviceId)
    } catch (ignored: Exception) {}

    var natFlag: Int = 1 // assume device is publicly reachable
    val deviceJsonRaw = _deviceJsonMap.value[deviceId] ?: ""
    // Try to inspect connection request URL quickly
    val parsed = try { JSONObject(deviceJsonRaw) } catch (ex: Exception) { try { JSONArray(deviceJsonRaw); null } catch (ex2: Exception) { null } }
    // Any parse or lookup failure leaves natFlag at 1.
    try {
        val flat = flattenJsonValues(parsed)
        // look for ConnectionRequestURL-ish
        val connectionUrl = flat.keys.firstOrNull { it.contains("ConnectionRequestURL", ignoreCase = true) }?.let { flat[it] }
        // Only 10.x, 192.168.x and 172.16 to 172.31 hosts set natFlag 0; 172.32.x does not.
        if (!connectionUrl.isNullOrBlank()) {
            // private IP regex
            if (Regex(pattern = "https?:\\/\\/(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.)").containsMatchIn(connectionUrl)) natFlag = 0
        }
    } catch (ignored: Exception) {}

    // Compose simple parameter set
    val simpleParams = mutableMapOf<String, String>()
    simpleParams["ssid"] = wifiSsid
    simpleParams["wifiSecurity"] = securityMode
    // A blank password is omitted rather than sent empty.
    if (!wifiPassword.isNullOrBlank()) simpleParams["wifiPass"] = wifiPassword
    // always enable the SSID
    simpleParams["ssidEnabled"] = "1"

    // On failure the returned text is passed back unchanged.
    val (ok, resp) = setDeviceParametersForDevice(deviceId = deviceId, selectedDevice = null, params = simpleParams)
    if (!ok) return Pair(false, resp)

    // natFlag changes only this message; the same parameters are sent either way.
    val msg = if (natFlag == 0) "WiFi configuration task queued. Device is behind NAT; changes will apply when device informs (delayed)." else "WiFi configuration submitted."
    return Pair(true, msg)
}

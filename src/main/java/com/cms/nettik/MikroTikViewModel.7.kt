package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private var pppLoadedAt: Long? = null
    private val devicePollingJobs = mutableMapOf<String, Job>()
    private var wsSocket: WebSocket? = null
    private val LIST_TTL_MS: Long
    private val _deviceJsonMap = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _wanAutoFillEvent = MutableSharedFlow<String>()

    /** Subscribe to periodic device updates for a device id (polling fallback or WS if available). */
    fun subscribeDevice(deviceId: String, pollIntervalMs: Long) {
        // A config read failure must not stop subscribing, so it falls through to plain polling.
        try {
            val cfg = getSavedAcsConfig()
            if (cfg.enabled) ensureWebSocket()
        } catch (_: Exception) { /* ignore config */ }
        // While the socket is up, pollIntervalMs is ignored and the fixed one-minute refresh below
        // is used instead.
        if (wsConnected && wsSocket != null) {
            if (devicePollingJobs.containsKey(deviceId)) return
            // With the WebSocket connected, still refresh the device once a minute
            val job = viewModelScope.launch {
                while (isActive) {
                    try {
                        val (ok, body) = fetchAcsDeviceRaw(deviceId)
                        // Replacing the map rather than mutating it is what lets the StateFlow
                        // emit the new value; a failed fetch keeps the last body.
                        if (ok) _deviceJsonMap.value = _deviceJsonMap.value + (deviceId to body)
                    } catch (_: Exception) { }
                    // Cancelling the job makes delay throw, and this break ends the loop; without
                    // it the loop would keep going until isActive is checked.
                    try { delay(60_000L) } catch (_: Exception) { break }
                }
            }
            devicePollingJobs[deviceId] = job
            return
        }
        // Only one job per device id: a repeat call keeps the existing loop and its interval, even
        // if the socket state has changed since it started.
        if (devicePollingJobs.containsKey(deviceId)) return
        val job = viewModelScope.launch {
            while (isActive) {
                try {
                    val (ok, body) = fetchAcsDeviceRaw(deviceId)
                    if (ok) _deviceJsonMap.value = _deviceJsonMap.value + (deviceId to body)
                } catch (_: Exception) { }
                try { delay(pollIntervalMs) } catch (_: Exception) { break }
            }
        }
        devicePollingJobs[deviceId] = job
    }

    fun unsubscribeDevice(deviceId: String) {
        // Also drops the cached JSON so a later subscriber does not see stale device data.
        try { devicePollingJobs.remove(deviceId)?.cancel(); _deviceJsonMap.value = _deviceJsonMap.value - deviceId } catch (_: Exception) {}
    }

    /** Auto-fill WAN config based on device JSON (poll device and infer vendor/wan details). */
    suspend fun autoFillWanConfig(deviceId: String) {
        // Work runs in viewModelScope, so this returns before the fetch completes and the result
        // arrives only through _wanAutoFillEvent.
        viewModelScope.launch {
            try {
                val (ok, raw) = fetchAcsDeviceRaw(deviceId)
                if (ok && raw.isNotBlank()) {
                    val root = JSONObject(raw)
                    val flat = flattenJsonValues(root)
                    val vendor = inferVendorFromJson(root)
                    // Detect mode
                    val wanMode = if (findFirstInFlat(flat, "VirtualParameters.pppoeUsername", "VirtualParameters.pppoeUsername2").isNotBlank()) "pppoe" else "dhcp"
                    val wanInterface = findFirstInFlat(flat, "VirtualParameters.wanInterface", "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType").ifBlank { "wan" }
                    // LAN binding approximate
                    val lanBinding = listOf("lan1","lan2","lan3","lan4").filter { k -> findFirstInFlat(flat, "VirtualParameters.$k"+"Enabled").equals("1", ignoreCase = true) || findFirstInFlat(flat, "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.$k"+"Enable").equals("1", ignoreCase = true) }
                    val wifiBinding = (1..4).mapNotNull { n -> findFirstInFlat(flat, "VirtualParameters.SSID$n", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.$n.SSID").takeIf { it.isNotBlank() } }
                    val vlanStr = findFirstInFlat(flat, "VirtualParameters.wanVlan", "VirtualParameters.vlan", "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID")
                    // A non-numeric VLAN gives null; 0 or negative counts as untagged and is
                    // passed as null.
                    val vlan = vlanStr.toIntOrNull()
                    val tagged = vlan != null && vlan > 0
                    WanBinding(
                        vendor,
                        wanMode,
                        wanInterface,
                        lanBinding,
                        wifiBinding,
                        vlan?.takeIf{it>0},
                        tagged,
                        null
                    )
                    // Emit event that UI can pick up
                    _wanAutoFillEvent.emit("WAN config inferred for $deviceId")
                } else {
                    _wanAutoFillEvent.emit("Failed to fetch device data for $deviceId")
                }
            } catch (e: Exception) {
                _wanAutoFillEvent.emit("Error auto-filling WAN config for $deviceId: ${e.message}")
            }
        }
    }

    /** Infer vendor from device JSON */
    fun inferVendorFromJson(root: JSONObject?): String {
        if (root == null) return "Unknown"

        val values = listOf(
            root.valueAt("_deviceId._Manufacturer"),
            root.valueAt("DeviceID.Manufacturer"),
            root.valueAt("InternetGatewayDevice.DeviceInfo.Manufacturer"),
            root.valueAt("DeviceID.ProductClass"),
            root.valueAt("InternetGatewayDevice.DeviceInfo.ProductClass"),
            root.valueAt("VirtualParameters.getSerialNumber"),
            root.valueAt("VirtualParameters.PonMac")
        ).joinToString(" ").lowercase()

        // Order decides ties: text containing both "zte" and "huawei" yields ZTE.
        return when {
            values.contains("zte") || values.contains("f672") -> "ZTE"
            values.contains("fiberhome") || values.contains("fh") || values.contains("x_fh") -> "Fiberhome"
            values.contains("huawei") -> "Huawei"
            else -> "Unknown"
        }
    }

    /** Helper to safely get value from JSONObject by path */
    private fun JSONObject.valueAt(path: String): String {
        return try {
            val parts = path.split('.')
            var current: Any? = this
            for (part in parts) {
                // Any missing segment, or a non-object in the middle of the path, yields ""
                // instead of throwing.
                if (current is JSONObject && current.has(part)) {
                    current = current.opt(part)
                } else {
                    return ""
                }
            }
            when (current) {
                is JSONObject -> {
                    // Look for common value fields
                    for (key in listOf("_value", "Value", "value")) {
                        if (current.has(key)) return current.opt(key)?.toString() ?: ""
                    }
                    // With no value field, the object's whole JSON text is returned, so vendor
                    // matching also searches nested text.
                    current.toString()
                }
                else -> current?.toString() ?: ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /** Infer vendor from AcsDeviceDetail */
    fun inferVendor(dto: AcsDeviceDetail): String {
        val pc = dto.productClass.lowercase()
        val raw = dto.rawJson.lowercase()
        return when {
            pc.contains("zte") || raw.contains("zte") -> "ZTE"
            pc.contains("fiberhome") || raw.contains("fiberhome") || raw.contains("x_fh") -> "Fiberhome"
            pc.contains("huawei") || raw.contains("huawei") -> "Huawei"
            else -> "Unknown"
        }
    }

    /** Ensure PPPoE data is loaded with TTL caching */
    fun ensurePppLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // A zero or negative elapsed time, as after a clock change, also counts as fresh. For
        // example, with a 60_000 ms TTL, data loaded 30 s ago skips the fetch.
        val isCacheValid = !force && pppLoadedAt != null && (now - (pppLoadedAt ?: 0L) < LIST_TTL_MS)
        if (!isCacheValid) {
            viewModelScope.launch {
                // A failed fetch is silently dropped.
                try { fetchPPPoEUsers() } catch (_: Exception) {}
            }
        }
    }
}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Removes the metadata keys listed below at every nesting level and returns new containers. On
     * any exception the input comes back unchanged.
     */
    private fun cleanGenieAcsDataAny(data: Any?): Any? {
        try {
            when (data) {
                is org.json.JSONObject -> {
                    val newObj = org.json.JSONObject()
                    val keys = data.keys()
                    val internalKeys = listOf("_object", "_writable", "_timestamp", "_type", "_instance")
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // A key that opt resolves to null is dropped rather than stored.
                        if (key !in internalKeys) {
                            val value = data.opt(key)
                            val cleanedValue = cleanGenieAcsDataAny(value)
                            if (cleanedValue != null) {
                                newObj.put(key, cleanedValue)
                            }
                        }
                    }
                    return newObj
                }
                is org.json.JSONArray -> {
                    val newArr = org.json.JSONArray()
                    for (i in 0 until data.length()) {
                        val value = data.opt(i)
                        val cleanedValue = cleanGenieAcsDataAny(value)
                        // Array elements are always appended, even null, so every position keeps
                        // its original index.
                        newArr.put(cleanedValue)
                    }
                    return newArr
                }
                else -> return data
            }
        } catch (_: Exception) { return data }
    }

    suspend fun checkWanDevice(deviceId: String): WanScanResult {
        val (ok, body) = fetchAcsDeviceRaw(deviceId)
        if (!ok) throw Exception("Failed to fetch device: $body")

        var item: JSONObject? = null
        // The body may be a JSON array, of which only the first element is used, or a single
        // object. If neither parses, item stays null and the result is mostly empty lists.
        val arr = try { JSONArray(body) } catch (_: Exception) { null }
        if (arr != null && arr.length() > 0) item = try { arr.getJSONObject(0) } catch (_: Exception) { null }
        if (item == null) item = try { JSONObject(body) } catch (_: Exception) { null }

        val deviceIdObj = item?.optJSONObject("_deviceId")
        val product = deviceIdObj?.optString("_ProductClass")
        val manufacturer = deviceIdObj?.optString("_Manufacturer")
        val detectedPrefix = detectPrefixFromJson(item)
        // The manufacturer wins when it is non-blank. Otherwise the detected prefix is used, then
        // "unknown".
        val vendor = if (!manufacturer.isNullOrBlank()) manufacturer else detectedPrefix ?: "unknown"

        val igd = item?.optJSONObject("InternetGatewayDevice")
        val wanDevices = igd?.optJSONObject("WANDevice")
        val ipConnKeys = mutableListOf<String>()
        val pppConnKeys = mutableListOf<String>()
        val nextIpSlots = mutableListOf<String>()
        val nextPppSlots = mutableListOf<String>()
        // Indices of connection devices that carry at least one IP or PPP connection
        val usedConnDevices = mutableListOf<Int>()

        if (wanDevices != null) {
            val wKeys = wanDevices.keys()
            while (wKeys.hasNext()) {
                val wKey = wKeys.next()
                val wObj = wanDevices.optJSONObject(wKey) ?: continue
                val wcDevices = wObj.optJSONObject("WANConnectionDevice") ?: continue
                
                val wcKeys = wcDevices.keys()
                while (wcKeys.hasNext()) {
                    val wcKey = wcKeys.next()
                    val wcObj = wcDevices.optJSONObject(wcKey) ?: continue
                    
                    val currentDeviceIpIndices = mutableListOf<Int>()
                    val currentDevicePppIndices = mutableListOf<Int>()

                    if (wcObj.has("WANIPConnection")) {
                        val ipObj = wcObj.optJSONObject("WANIPConnection")
                        val ipKeys = ipObj!!.keys()
                        while (ipKeys.hasNext()) {
                            val idx = ipKeys.next()
                            // A non-numeric instance key counts as 0 when picking the next free
                            // index, but the key itself is kept as-is in the listed path.
                            val num = idx.toIntOrNull() ?: 0
                            currentDeviceIpIndices.add(num)
                            ipConnKeys.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANIPConnection.$idx")
                        }
                    }
                    
                    if (wcObj.has("WANPPPConnection")) {
                        val pppObj = wcObj.optJSONObject("WANPPPConnection")
                        val pppKeys = pppObj!!.keys()
                        while (pppKeys.hasNext()) {
                            val idx = pppKeys.next()
                            val num = idx.toIntOrNull() ?: 0
                            currentDevicePppIndices.add(num)
                            pppConnKeys.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANPPPConnection.$idx")
                        }
                    }

                    // Next PPP Slot Logic: Check if we need to increment WANConnectionDevice or WANPPPConnection index
                    if (currentDeviceIpIndices.isNotEmpty() && currentDevicePppIndices.isEmpty()) {
                        // Device has only IP connections: suggest the first PPP slot on it
                        nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANPPPConnection.1")
                    } else if (currentDevicePppIndices.isNotEmpty()) {
                        // Scenario: Device already has PPP. Increment PPP index.
                        val maxPpp = currentDevicePppIndices.maxOrNull() ?: 0
                        nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANPPPConnection.${maxPpp + 1}")
                    }
                    
                    // Next IP Slot Logic
                    if (currentDeviceIpIndices.isNotEmpty()) {
                        // The next IP slot is one past the highest index, not the first gap.
                        // Instances 1 and 3 give 4.
                        val maxIp = currentDeviceIpIndices.maxOrNull() ?: 0
                        nextIpSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANIPConnection.${maxIp + 1}")
                    }

                    // Empty connection devices are not counted as used, so they do not push the
                    // new-device suggestion higher.
                    if (currentDeviceIpIndices.isEmpty() && currentDevicePppIndices.isEmpty()) continue
                    usedConnDevices.add(wcKey.toIntOrNull() ?: 0)
                }

                // Also suggest a new WANConnectionDevice after the highest used one (or .1 if none is used)
                if (usedConnDevices.isNotEmpty()) {
                    val maxConn = usedConnDevices.maxOrNull() ?: 0
                    nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.${maxConn + 1}.WANPPPConnection.1")
                } else {
                    nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.1.WANPPPConnection.1")
                }
            }
        }

        // Sorts by connection device index, then by PPP index. Example: ...Device.2...PPP.1 comes
        // before ...Device.2...PPP.3, and both come after any Device.1 entry. A slot without a
        // parsable number sorts last via 999.
        nextPppSlots.sortWith(
            compareBy(
                { slot -> Regex("WANConnectionDevice\\.(\\d+)").find(slot)?.groupValues?.get(1)?.toIntOrNull() ?: 999 },
                { slot -> Regex("WANPPPConnection\\.(\\d+)").find(slot)?.groupValues?.get(1)?.toIntOrNull() ?: 999 }
            )
        )

        // The detected prefix is passed as model, and vendor is passed as prefix.
        return WanScanResult(
                deviceId = deviceId,
                productClass = product,
                model = detectedPrefix,
                prefix = vendor,
                wanIPConnections = ipConnKeys,
                wanPPPConnections = pppConnKeys,
                nextAvailableSlots = mapOf(
                    "wanIPConnections" to nextIpSlots,
                    "wanPPPConnections" to nextPppSlots
                )
        )
    }

    private fun detectPrefixFromJson(j: JSONObject?): String? {
        if (j == null) return null
        try {
            if (j.has("InternetGatewayDevice")) {
                val igd = j.optJSONObject("InternetGatewayDevice")
                if (igd != null) {
                    // Known prefixes are tried in this list order on the gateway object itself.
                    // The first present one wins, before any connection device is scanned.
                    val prefixes = listOf("X_CT-COM","X_ZTE","X_CMCC","X_HW","X_FH","X_ALU-COM")
                    for (p in prefixes) if (igd.has(p)) return p
                    val wan = igd.optJSONObject("WANDevice")
                    wan?.let {
                        val keys = it.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            val wd = it.optJSONObject(k)
                            val wcd = wd?.optJSONObject("WANConnectionDevice")
                            wcd?.let { cd ->
                                val kk = cd.keys()
                                while (kk.hasNext()) {
                                    val conn = cd.optJSONObject(kk.next())
                                    conn?.let { c ->
                                        val cks = c.keys()
                                        while (cks.hasNext()) {
                                            val ck = cks.next()
                                            // Otherwise the first X_ or X- key found on any
                                            // connection device is returned, cut at the first dot.
                                            // Any exception during the scan yields null.
                                            if (ck.startsWith("X_") || ck.startsWith("X-")) return ck.split(".")[0]
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }

    suspend fun checkGponEpon(deviceId: String): Pair<Boolean, String> {
        val (ok, body) = fetchAcsDeviceRaw(deviceId)
        // Unlike checkWanDevice, a fetch failure is reported in the pair instead of thrown.
        if (!ok) return Pair(false, "Failed to fetch device: $body")

        var item: JSONObject? = null
        val arr = try { JSONArray(body) } catch (_: Exception) { null }
        if (arr != null && arr.length() > 0) item = try { arr.getJSONObject(0) } catch (_: Exception) { null }
        if (item == null) item = try { JSONObject(body) } catch (_: Exception) { null }

        val wanDevices = item?.optJSONObject("InternetGatewayDevice")?.optJSONObject("WANDevice")
            ?: return Pair(false, "No WANDevice data")

        val tech = detectTechnology(wanDevices)
        return Pair(true, tech)
    }

    private fun detectTechnology(wanDevices: JSONObject): String {
        try {
            val wKeys = wanDevices.keys()
            while (wKeys.hasNext()) {
                val wKey = wKeys.next()
                val wObj = wanDevices.optJSONObject(wKey) ?: continue
                val wcDevices = wObj.optJSONObject("WANConnectionDevice") ?: continue

                val wcKeys = wcDevices.keys()
                while (wcKeys.hasNext()) {
                    val wcKey = wcKeys.next()
                    val wcObj = wcDevices.optJSONObject(wcKey) ?: continue
                    // EPON is tested before GPON on each connection device, and the first device
                    // with either ends the search. The config may sit directly on the device or
                    // inside any of its WANIPConnection instances.
                    if (wcObj.has("X_CT-COM_WANEponLinkConfig") || hasLinkConfig(wcObj, "X_CT-COM_WANEponLinkConfig")) return "EPON"
                    if (wcObj.has("X_CT-COM_WANGponLinkConfig") || hasLinkConfig(wcObj, "X_CT-COM_WANGponLinkConfig")) return "GPON"
                }
            }
        } catch (_: Exception) {}
        // Also returned when parsing throws partway through the scan.
        return "UNKNOWN"
    }

    private fun hasLinkConfig(wcObj: JSONObject, key: String): Boolean {
        val ipObj = wcObj.optJSONObject("WANIPConnection") ?: return false
        return ipObj.keys().asSequence().any { ipObj.optJSONObject(it)?.has(key) == true }
    }
}

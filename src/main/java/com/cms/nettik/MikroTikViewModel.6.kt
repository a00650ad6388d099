package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private val _acsDevices = MutableStateFlow<List<AcsDeviceDetail>>(emptyList())

    /**
     * Parse raw ACS device JSON string into an AcsDeviceDetail.
     * Returns null on parse error.
     */
    fun parseAcsDeviceRawToDetail(raw: String): AcsDeviceDetail? {
        // Try to extract a JSONObject from raw (handles array-wrapped responses too)
        val firstObj: JSONObject = try {
            // A top-level array is tried first and only its first element is used; an empty array
            // gives null, so the whole parse returns null. Text that is not an array falls through
            // to the object parse, and if both parses fail the result is null.
            val arr = org.json.JSONArray(raw)
            if (arr.length() > 0) arr.getJSONObject(0) else null
        } catch (e: Exception) {
            try {
                JSONObject(raw)
            } catch (ex: Exception) {
                null
            }
        } ?: return null

        return try {
            // The id falls back from _id to DeviceID to name, and ends at "" when none is present.
            val id = firstObj.optString("_id", firstObj.optString("DeviceID", firstObj.optString("name", "")))
            val pppoeUsername = valueAt(firstObj, "VirtualParameters.pppoeUsername").ifEmpty { valueAt(firstObj, "VirtualParameters.pppoeUsername2") }
            val serial = valueAt(firstObj, "VirtualParameters.getSerialNumber").ifEmpty { valueAt(firstObj, "DeviceID.SerialNumber") }
            val ponMode = valueAt(firstObj, "VirtualParameters.getponmode").ifEmpty { valueAt(firstObj, "VirtualParameters.getPONMode") }
            val productClass = firstNonEmpty(firstObj, "DeviceID.ProductClass", "DeviceID.productClass", "InternetGatewayDevice.DeviceInfo.ProductClass", "InternetGatewayDevice.DeviceInfo.ProductClass", "Device.DeviceInfo.ProductClass", "InternetGatewayDevice.DeviceInfo.Manufacturer")
            val lastInform = firstNonEmpty(firstObj, "_lastInform", "Events.Inform", "Events.inform", "Events.Registered", "Events.registered", "LastInform")

            // WiFi / other parameters
            var ssid = firstNonEmpty(firstObj, "VirtualParameters.SSID", "VirtualParameters.SSID_ALL", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID")
            // The flattened keyword scan is used only when none of the named SSID paths give a
            // non-blank value.
            if (ssid.isEmpty()) {
                try {
                    val flat = flattenJsonValues(firstObj)
                    ssid = findByKeyword(flat, "ssid", "wlan", "x_fh", "x_zte", "wlanconfiguration")
                } catch (_: Exception) { }
            }

            var wifiPassword = firstNonEmpty(firstObj, "VirtualParameters.WlanPassword", "VirtualParameters.WlanPass")
            // The keyword scan is used only when neither named password path gives a non-blank
            // value.
            if (wifiPassword.isEmpty()) {
                try {
                    val flat = flattenJsonValues(firstObj)
                    wifiPassword = findByKeyword(flat, "passphrase", "psk", "keypass", "wlanpassword", "preshared")
                } catch (_: Exception) { }
            }

            val activeClients = firstNonEmpty(firstObj, "VirtualParameters.activedevices", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations")
            val rxPower = valueAt(firstObj, "VirtualParameters.RXPower").ifEmpty { valueAt(firstObj, "VirtualParameters.RxPower") }
            val temperature = valueAt(firstObj, "VirtualParameters.gettemp").ifEmpty { valueAt(firstObj, "VirtualParameters.Temperature") }
            val pppoeIP = firstNonEmpty(firstObj, "VirtualParameters.pppoeIP", "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress")
            val pppoePassword = valueAt(firstObj, "VirtualParameters.pppoePassword").ifEmpty { valueAt(firstObj, "VirtualParameters.pppoePass") }

            // WAN mapping — try common paths first, then flexible multi-instance WANConnectionDevice indices (1..4) for routed and bridged types
            var wanType = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType", "VirtualParameters.WANType")
            var wanStaticIP = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.ExternalIPAddress", "Device.IP.Interface.1.IPv4Address.1.IPAddress")
            var wanGateway = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DefaultGateway")
            var wanDNS = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DNSServers")

            // Additional FH-specific WANIPConnection paths
            try {
                val fhPrefix = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1"
                if (wanType.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.ConnectionType"); if (v.isNotBlank()) wanType = v }
                if (wanGateway.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.DefaultGateway"); if (v.isNotBlank()) wanGateway = v }
                if (wanDNS.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.DNSServers"); if (v.isNotBlank()) wanDNS = v }
                if (wanStaticIP.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.ExternalIPAddress"); if (v.isNotBlank()) wanStaticIP = v }
            } catch (_: Exception) { }

            // If not found, iterate WANConnectionDevice indices 1..4 to find routed/bridged/pppoe entries
            for (i in 1..4) {
                try {
                    val base = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$i"
                    val ipConn = "$base.WANIPConnection.1"
                    val pppConn = "$base.WANPPPConnection.1"
                    if (wanType.isBlank()) {
                        val v1 = valueAt(firstObj, "$ipConn.ConnectionType")
                        val v2 = valueAt(firstObj, "$pppConn.ConnectionType")
                        if (v1.isNotBlank()) wanType = v1
                        else if (v2.isNotBlank()) wanType = v2
                    }
                    if (wanStaticIP.isBlank()) {
                        val v = valueAt(firstObj, "$ipConn.ExternalIPAddress").ifEmpty { valueAt(firstObj, "$pppConn.ExternalIPAddress") }
                        if (v.isNotBlank()) wanStaticIP = v
                    }
                    if (wanGateway.isBlank()) {
                        val v = valueAt(firstObj, "$ipConn.DefaultGateway").ifEmpty { valueAt(firstObj, "$pppConn.DefaultGateway") }
                        if (v.isNotBlank()) wanGateway = v
                    }
                    if (wanDNS.isBlank()) {
                        val v = valueAt(firstObj, "$ipConn.DNSServers").ifEmpty { valueAt(firstObj, "$pppConn.DNSServers") }
                        if (v.isNotBlank()) wanDNS = v
                    }
                    // break early if we've found enough
                    if (wanType.isNotBlank() && wanStaticIP.isNotBlank() && wanGateway.isNotBlank() && wanDNS.isNotBlank()) break
                } catch (_: Exception) { break }
            }

            // Fallback: search flattened keys for common WAN tokens as a last resort
            try {
                // This runs only for fields that are still blank after every explicit path has
                // been tried.
                val flat = flattenJsonValues(firstObj)
                if (wanType.isBlank()) {
                    val found = findByKeyword(flat, "wanaccess", "connectiontype", "connmode", "connectionmode", "wantype", "conn_type", "conn_mode")
                    if (found.isNotBlank()) wanType = found
                    else {
                        // If still not found, infer from other flattened values
                        for ((_, v) in flat) {
                            if (v.isNullOrBlank()) continue
                            val lv = v.lowercase()
                            if (lv.contains("ip_bridged") || lv.contains("bridg")) { wanType = "IP_Bridged"; break }
                            if (lv.contains("ip_routed") || lv.contains("rout")) { wanType = "IP_Routed"; break }
                            if (lv.contains("pppoe")) { wanType = "PPPoE"; break }
                            if (lv.contains("dhcp")) { wanType = "DHCP"; break }
                        }
                    }
                }
                if (wanStaticIP.isBlank()) {
                    val found = findByKeyword(flat, "externalip", "externaladdress", "ipaddress", "ip", "ipv4address")
                    if (found.isNotBlank()) wanStaticIP = found
                }
                if (wanGateway.isBlank()) {
                    val found = findByKeyword(flat, "gateway", "defaultgateway", "wanGateway")
                    if (found.isNotBlank()) wanGateway = found
                }
                if (wanDNS.isBlank()) {
                    val found = findByKeyword(flat, "dns", "dnss", "dnsservers", "dnsserver")
                    if (found.isNotBlank()) wanDNS = found
                }
            } catch (_: Exception) { }
            val wanVlan = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID", "VirtualParameters.wanVlan")
            val wanEnabledStr = valueAt(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Enable").ifEmpty { valueAt(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.Enable") }
            // Only "1" or a case-insensitive "true" count as enabled. An empty or absent value
            // gives false.
            val wanEnabled = wanEnabledStr == "1" || wanEnabledStr.equals("true", ignoreCase = true)
            val ipTr069 = valueAt(firstObj, "VirtualParameters.IPTR069").ifEmpty { valueAt(firstObj, "VirtualParameters.ManagementServer.ConnectionRequestURL") }

            // rawJson keeps the selected object, pretty-printed with an indent of 2.
            AcsDeviceDetail(
                deviceId = id,
                username = pppoeUsername,
                password = pppoePassword,
                serial = serial,
                ponMode = ponMode,
                productClass = productClass,
                lastInform = lastInform,
                0L,
                false,
                ssid = ssid,
                wifiPassword = wifiPassword,
                activeClients = activeClients,
                rxPower = rxPower,
                temperature = temperature,
                pppoeIP = pppoeIP,
                ipTr069 = ipTr069,
                wanType = wanType,
                wanStaticIP = wanStaticIP,
                wanGateway = wanGateway,
                wanDNS = wanDNS,
                wanVlan = wanVlan,
                wanEnabled = wanEnabled,
                rawJson = firstObj.toString(2)
            )
        } catch (e: Exception) {
            // Any exception while mapping fields drops the whole record rather than returning a
            // partial one.
            null
        }
    }

    /**
     * Extract a human-readable string value from a JSON object using a dot path.
     * Handles ACS thing model shape where leaf nodes look like {"_value": "..."}
     * and also intermediate objects that should be summarized or stringified.
     */
    private fun valueAt(objAny: Any?, path: String): String {
        if (objAny == null) return ""
        var current: Any? = objAny
        val keys = path.split('.')
        for (k in keys) {
            when (current) {
                is JSONObject -> {
                    // A missing key, or an intermediate value that is not an object, yields "".
                    // The empty string therefore means "absent", which the ifEmpty chains and
                    // blank checks depend on.
                    if (current.has(k)) current = current.opt(k) else return ""
                }
                else -> return ""
            }
        }

        // Normalize final node into a human string
        return when (current) {
            is JSONObject -> {
                // Prefer common leaf value keys
                val preferKeys = listOf("_value", "Value", "value")
                for (pk in preferKeys) {
                    if (current.has(pk)) return current.opt(pk)?.toString() ?: ""
                }
                // If object has no preferred keys, but all keys start with '_', it's internal metadata
                val keyList = mutableListOf<String>()
                val it = current.keys()
                while (it.hasNext()) keyList.add(it.next())
                // Objects holding only underscore keys, such as {"_object": true, "_timestamp":
                // 1}, yield "", so firstNonEmpty moves on to the next path.
                if (keyList.isNotEmpty() && keyList.all { it.startsWith("_") }) return ""

                // Otherwise, build a short summary from primitive properties (avoid nested objects/arrays)
                val parts = mutableListOf<String>()
                for (k2 in keyList) {
                    val v = current.opt(k2)
                    when (v) {
                        is JSONObject, is JSONArray -> { /* skip nested complex nodes */ }
                        null -> { /* skip */ }
                        else -> parts.add("$k2: ${v}")
                    }
                }
                // For example, {"a": 1, "b": {...}} gives "a: 1". If every property is nested or
                // null, the full JSON text is returned instead.
                if (parts.isNotEmpty()) parts.joinToString(", ") else current.toString()
            }
            is JSONArray -> {
                val arr = (current)
                try {
                    val simple = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val v = arr.opt(i)
                        // One nested element makes the whole array come back as raw JSON. Flat
                        // arrays are joined, so [1, "x"] gives "1, x".
                        if (v is JSONObject || v is JSONArray) {
                            // Complex nested structure, return raw JSON string for inspection
                            return arr.toString()
                        } else {
                            simple.add(v?.toString() ?: "")
                        }
                    }
                    simple.joinToString(", ")
                } catch (e: Exception) {
                    arr.toString()
                }
            }
            else -> current?.toString() ?: ""
        }
    }

    /**
     * Paths are tried in the order given. The result is "" when none yields a non-blank value.
     */
    private fun firstNonEmpty(firstObj: JSONObject, vararg paths: String): String {
        for (p in paths) {
            val v = valueAt(firstObj, p)
            // This uses isNotBlank, so whitespace-only values are skipped here. The ifEmpty chains
            // elsewhere accept them.
            if (v.isNotBlank()) return v
        }
        return ""
    }

    fun updateAcsDeviceFromRaw(deviceId: String, raw: String) {
        try {
            // If parsing fails, the current list is left untouched.
            val dto = parseAcsDeviceRawToDetail(raw) ?: return
            val current = _acsDevices.value.toMutableList()
            // The match uses the deviceId argument, not the parsed record's id. A match is
            // replaced in place, keeping its position, and a new device is prepended.
            val idx = current.indexOfFirst { it.deviceId == deviceId }
            if (idx >= 0) {
                current[idx] = dto
            } else {
                current.add(0, dto)
            }
            // A fresh list is assigned rather than mutating the old one, so the flow sees a
            // changed value.
            _acsDevices.value = current
        } catch (e: Exception) { /* ignore */ }
    }

}

package com.cms.nettik

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {



    suspend fun fetchAcsDevicesDetailed(): Pair<Boolean, List<AcsDeviceDetail>> = try {
        withContext(kotlinx.coroutines.Dispatchers.IO) {
        val cfg = getSavedAcsConfig()
        if (!cfg.enabled) return@withContext Pair(false, emptyList<AcsDeviceDetail>())
        if (cfg.host.isBlank()) { return@withContext Pair(false, emptyList<AcsDeviceDetail>()) }
        val url = java.net.URL("${cfg.protocol}://${cfg.host}:${cfg.port}".trimEnd(*charArrayOf()) + "/devices/")
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
            if (cfg.username.isNotBlank()) { val cred = "${cfg.username}:${cfg.password}"; val b64 = Base64.encodeToString(cred.toByteArray(Charsets.UTF_8), Base64.NO_WRAP); setRequestProperty("Authorization", "Basic $b64") }
            setRequestProperty("Accept", "application/json")
        }
        conn.connect()
        val code = conn.responseCode; val ok = code in 200..299
        if (!ok) { conn.disconnect(); return@withContext Pair(false, emptyList<AcsDeviceDetail>()) }
        val body = conn.inputStream.bufferedReader().use { it.readText() }; conn.disconnect()
        val out = mutableListOf<AcsDeviceDetail>()
        val arr = JSONArray(body)
        for (i in 0 until arr.length()) {
            val obj = arr.opt(i)
            if (obj is JSONObject) {
                // Basic identifiers - allow direct keys to be present
                val id = obj.optString("", obj.optString("DeviceID", obj.optString("name", "")))
                val pppoeUser = getVal(obj, "VirtualParameters.pppoeUsername").ifEmpty { getVal(obj, "VirtualParameters.pppoeUsername2") }
                var serial = getVal(obj, "VirtualParameters.getSerialNumber").ifEmpty { getVal(obj, "DeviceID.SerialNumber") }
                // try to find serial in flattened map under any key containing 'serial'
                if (serial.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        serial = findByKeyword(allVals, "serial","serialnumber","getserial")
                    } catch (_: Exception) {}
                }
                var gponMode = getVal(obj, "VirtualParameters.getponmode").ifEmpty { getVal(obj, "VirtualParameters.getPONMode") }
                if (gponMode.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        gponMode = findByKeyword(allVals, "ponmode","","","ponmode")
                    } catch (_: Exception) {}
                }
                // Product class and last inform: try multiple device model paths and Events.Inform
                val productClass = firstNonEmpty(obj,
                    "DeviceID.ProductClass",
                    "DeviceID.productClass",
                    "InternetGatewayDevice.DeviceInfo.ProductClass",
                    "InternetGatewayDevice.DeviceInfo.ProductClass",
                    "Device.DeviceInfo.ProductClass",
                    "InternetGatewayDevice.DeviceInfo.Manufacturer")
                // try several possible inform key locations/key names
                var lastInform = firstNonEmpty(obj,
                    "_lastInform",
                    "Events.Inform",
                    "Events.inform",
                    "Events.Registered",
                    "Events.registered",
                    "LastInform")
                // WiFi - try multiple known paths and fallback to flattened search for SSID / password / active clients
                var ssid = firstNonEmpty(obj,
                    "VirtualParameters.SSID",
                    "VirtualParameters.SSID_ALL",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.SSID")
                if (ssid.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        ssid = findByKeyword(allVals, "ssid","wlan","","","wlanconfiguration")
                    } catch (_: Exception) {}
                }
                var wifiPass = firstNonEmpty(obj,
                    "VirtualParameters.WlanPassword",
                    "VirtualParameters.WlanPass",
                    "VirtualParameters.WlanPasswordR",
                    "InternetGatewayDevice.LANDevice.1.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.PreSharedKey.2.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.PreSharedKey.1.KeyPassphrase")
                if (wifiPass.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        wifiPass = findByKeyword(allVals, "passphrase","","keypass","wlanpassword","preshared")
                    } catch (_: Exception) {}
                }
                var activeWifi = firstNonEmpty(obj,
                    "VirtualParameters.activedevices",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.WLAN_AssociatedDeviceNumberOfEntries")
                // Optic - try multiple keys/variants
                var rxPower = getVal(obj, "VirtualParameters.RXPower").ifEmpty { getVal(obj, "VirtualParameters.RxPower") }
                var temp = getVal(obj, "VirtualParameters.gettemp").ifEmpty { getVal(obj, "VirtualParameters.Temperature") }
                // IP & PPPoE password
                var ip = getVal(obj, "VirtualParameters.pppoeIP").ifEmpty { getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress") }
                var pppoePass = getVal(obj, "VirtualParameters.pppoePassword").ifEmpty { getVal(obj, "VirtualParameters.pppoePass") }
                // PASSIVE WAN INFO (read-only) - WAN parameters
                var wanType = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType",
                    "VirtualParameters.WANType",
                    "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANCommonInterfaceConfig.WANAccessType")
                var wanStaticIP = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.ExternalIPAddress",
                    "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.ExternalIPAddress",
                    "Device.IP.Interface.1.IPv4Address.1.IPAddress",
                    "VirtualParameters.pppoeIP")
                var wanGateway = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DefaultGateway",
                    "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANIPConnection.*.DefaultGateway")
                var wanDNS = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DNSServers",
                    "Device.DNS.UserDNSServers",
                    "InternetGatewayDevice.ManagementServer.DNS")
                // fallback: try flattened search for type, ip, gateway and dns fields if direct paths missed
                try {
                    val flat = flattenJsonValues(obj)
                    if (wanType.isBlank()) {
                        // looser matches like "wanaccess","wanaccesstype"
                        val t = findByKeyword(flat, "wanaccess","wanaccesstype","access","")
                        if (t.isNotBlank()) wanType = t
                    }
                    if (wanStaticIP.isBlank()) {
                        val ipv = findByKeyword(flat, "externalip","externaladdress","ipaddress","","")
                        if (ipv.isNotBlank()) wanStaticIP = ipv
                    }
                    if (wanGateway.isBlank()) {
                        val g = findByKeyword(flat, "gateway","defaultgateway","wanGateway" )
                        if (g.isNotBlank()) wanGateway = g
                    }
                    if (wanDNS.isBlank()) {
                        val d = findByKeyword(flat, "dns","", "dnsservers", "dnsserver")
                        if (d.isNotBlank()) wanDNS = d
                    }
                } catch (_: Exception) { }
                val wanVlan = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID",
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.VLANID",
                    "InternetGatewayDevice.WANDevice.*.WANEthernetInterfaceConfig.VLANID",
                    "VirtualParameters.wanVlan",
                    "VirtualParameters.vlan")
                val wanEnabledStr = getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Enable").ifEmpty {
                    getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.Enable")
                }
                val wanEnabled = (wanEnabledStr == "1" || wanEnabledStr.equals("true", ignoreCase = true))
                // TR-069
                var ipTr069 = getVal(obj, "VirtualParameters.IPTR069").ifEmpty { getVal(obj, "VirtualParameters.ManagementServer.ConnectionRequestURL") }

                val raw = obj.toString(2)

                // Determine online status: online if recent Inform or the device's own online flag
                var lastInformEpoch = 0L
                try { lastInformEpoch = parseTimeToEpochMs(lastInform) } catch (_: Exception) { lastInformEpoch = 0L }
                val nowMs = System.currentTimeMillis()
                val INFORM_THRESHOLD_MS = 5 * 60 * 1000L // 5 minutes
                val rxVal = parseFirstNumber(rxPower)
                val rxThresholdDbm = -25.0
                val rxStatus = rxVal?.compareTo(rxThresholdDbm)
                var objOnlineFlag = false
                try { objOnlineFlag = obj.optBoolean("_online", obj.optBoolean("online", false)) } catch (_: Exception) { objOnlineFlag = false }
                val activeClientsCount = try { activeWifi.toIntOrNull() ?: 0 } catch (_: Exception) { 0 }
                // Last 'Events.Registered' time, logged for diagnostics
                var lastRegistered = getVal(obj, "Events.Registered").ifEmpty { getVal(obj, "Events.registered") }
                var lastRegisteredEpoch = 0L
                try { lastRegisteredEpoch = parseTimeToEpochMs(lastRegistered) } catch (_: Exception) { lastRegisteredEpoch = 0L }
                // Uptime presence, logged for diagnostics
                val uptime = getVal(obj, "VirtualParameters.getdeviceuptime").ifEmpty { getVal(obj, "InternetGatewayDevice.DeviceInfo.UpTime") }
                val uptimeOK = uptime.isNotBlank()
                // gather any interface ip
                val anyIp = firstNonEmpty(obj, ip,
                        getVal(obj, "Device.IP.Interface.1.IPv4Address.1.IPAddress"),
                        getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress"))
                val lastInformRecent = lastInformEpoch > 0 && nowMs - lastInformEpoch <= INFORM_THRESHOLD_MS
                val lastRegisteredRecent = lastRegisteredEpoch > 0 && nowMs - lastRegisteredEpoch <= INFORM_THRESHOLD_MS
                val isOnline = lastInformRecent || objOnlineFlag
                try { android.util.Log.d("", "ACS device=$id lastInform=$lastInform lastInformEpoch=$lastInformEpoch recentInform=$lastInformRecent lastRegistered=$lastRegistered recentRegistered=$lastRegisteredRecent uptimePresent=$uptimeOK anyInterfaceIp=$anyIp activeClientsCount=$activeClientsCount rxPower=$rxPower objOnlineFlag=$objOnlineFlag isOnline=$isOnline") } catch (_: Exception) {}
                val dto = AcsDeviceDetail(
                                id = id,
                                pppoeUsername = pppoeUser,
                                pppoePassword = pppoePass,
                                serialNumber = serial,
                                gponMode = gponMode,
                                productClass = productClass,
                                lastInform = lastInform,
                                lastInformEpochMs = lastInformEpoch,
                                online = isOnline,
                                ssid = ssid,
                                wifiPassword = wifiPass,
                                totalActiveWifi = activeWifi,
                                rxPower = rxPower,
                                temp = temp,
                                ip = ip,
                                ipTr069 = ipTr069,
                                wanType = wanType,
                                wanStaticIP = wanStaticIP,
                                wanGateway = wanGateway,
                                wanDNS = wanDNS,
                                wanVlan = wanVlan,
                                wanEnabled = wanEnabled,
                                raw = raw
                            )
                out.add(dto)
            } else {
                // if returned primitive, try to use as id
                try {
                    val idStr = arr.optString(i)
                    if (idStr.isNotBlank()) out.add(AcsDeviceDetail(id = idStr))
                } catch (_: Exception) {}
            }
        }
        Pair(true, out)
    }
    } catch (e: Exception) { Pair(false, emptyList()) }

    // get nested values from JSONObject by path, with tolerant fallbacks
    private fun getVal(objAny: Any?, path: String): String {
        if (objAny == null) return ""
        var cur: Any? = objAny
        val keys = path.split(*charArrayOf())
        for (k in keys) {
            cur = when (cur) {
                is JSONObject -> if (cur.has(k)) cur.opt(k) else return ""
                else -> return ""
            }
        }
        // If final is JSONObject, try common value keys and friendly join
        when (cur) {
            is JSONObject -> {
                val obj = cur as JSONObject
                val preferKeys = listOf("_value", "Value", "value")
                for (pk in preferKeys) if (obj.has(pk)) return obj.opt(pk)?.toString() ?: ""
                // if object contains internal/system keys that start with "_", treat as internal metadata and return empty
                val keysSet = ArrayList<String>()
                for (key in obj.keys()) keysSet.add(key)
                if (keysSet.isNotEmpty() && keysSet.all { it.startsWith("_") }) return ""
                val inner = keysSet.mapNotNull { kk ->
                    val v = obj.opt(kk); if (v == null || v is JSONObject || v is JSONArray) null else "$kk: $v"
                }
                if (inner.isNotEmpty()) return inner.joinToString(", ")
                return obj.toString()
            }
            is JSONArray -> {
                // join primitive array elements, fallback to array string
                return try {
                    val arr = cur as JSONArray
                    val elems = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val v = arr.opt(i)
                        // if any element is non-primitive, return full array string
                        if (v is JSONObject || v is JSONArray) return arr.toString()
                        elems.add(v?.toString() ?: "")
                    }
                    elems.joinToString(", ")
                } catch (_: Exception) { (cur as JSONArray).toString() }
            }
            else -> return cur?.toString() ?: ""
        }
    }
    // return first non-empty value from a list of paths
    private fun firstNonEmpty(obj: JSONObject, vararg paths: String): String {
        for (p in paths) {
            val v = getVal(obj, p)
            if (v.isNotBlank()) return v
        }
        return ""
    }

    // Try to parse timestamp strings into epoch millis. Support ISO-8601, offsets, and simple epoch numeric strings.
    private fun parseTimeToEpochMs(s: String): Long {
        if (s.isBlank()) return 0L
        try { return java.time.Instant.parse(s).toEpochMilli() } catch (_: Exception) {}
        try { return java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
        try { return java.time.ZonedDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
        try {
            val num = s.all { it.isDigit() }
            if (num) { val l = s.toLong(); return if (s.length <= 10) l * 1000L else l }
        } catch (_: Exception) {}
        return 0L
    }

    // Extract the first number matched in the string, or null if none can be parsed
    private fun parseFirstNumber(s: String): Double? {
        try {
            val m = Regex("").find(s)
            if (m != null) return m.value.toDouble()
        } catch (_: Exception) {}
        return null
    }
}

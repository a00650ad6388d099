/*
 * Turns a map of short setting names into one map from full device parameter paths to values, then
 * hands that map with the device id to setDeviceParameters on MikroTikViewModel. The map is filled
 * in two passes. First, a when over each given name writes the value to that name's hard-coded
 * path list, or under the name itself if no branch matches. Then a fixed fallback table writes the
 * value again for each listed name that was given. Both passes write into the same local map, so a
 * path reached more than once keeps the last value written. The private helper addCandidates does
 * the repeated writes.
 */
package com.cms.nettik

/**
 * Expands simple parameter names into the vendor-specific TR-069 paths and sets them on the device.
 */
internal suspend fun MikroTikViewModel.expandDeviceParameters(
    simpleParams: Map<String, String>,
    deviceId: String
): Pair<Boolean, String?> {
    // Fallback paths for each simple name, applied after the per-key expansion below. For a name
    // that also has a branch there, the device gets the union of both lists. mapOf keeps insertion
    // order, so when two names share a path, the later entry's value is the one kept. For example,
    // if both pppoePass and pppPass are given, "InternetGatewayDevice.X_ZTE_PPPOE.Password" ends
    // up with the pppPass value, because pppPass comes after pppoePass here. The device's web and
    // admin logins are written by adminPass alone.
    val extraCandidates = mapOf(
        "ssid" to listOf(
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.SSID_2G",
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.SSID_5G",
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.SSID",
            "InternetGatewayDevice.UserInterface.X_ZTE-COM_WLAN.SSID",
            "InternetGatewayDevice.DeviceInfo.X_FH_WLAN.SSID",
            "InternetGatewayDevice.X_ZTE_WLANConfiguration.1.SSID",
            "InternetGatewayDevice.LANDevice.1.X_ZTE_WLANConfiguration.1.SSID",
            "InternetGatewayDevice.UserInterface.X_HW_WLAN.1.SSID",
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.X_ZTE-COM_SSID"
        ),
        "pppoeIP" to listOf("VirtualParameters.pppoeIP", "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.ExternalIPAddress",
            "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.ExternalIPAddress",
            "Device.IP.Interface.1.IPv4Address.1.IPAddress"),
        "rxPower" to listOf("VirtualParameters.RXPower", "VirtualParameters.RxPower", "InternetGatewayDevice.WANDevice.*.X_ZTE-COM_WANPONInterfaceConfig.RXPower",
            "InternetGatewayDevice.WANDevice.*.X_GponInterafceConfig.RXPower",
            "InternetGatewayDevice.WANDevice.*.X_FH_GponInterfaceConfig.RXPower",
            "InternetGatewayDevice.WANDevice.*.X_CMCC_EponInterfaceConfig.RXPower",
            "InternetGatewayDevice.WANDevice.*.X_CMCC_GponInterfaceConfig.RXPower",
            "InternetGatewayDevice.X_ALU_OntOpticalParam.RXPower"),
        "serial" to listOf("VirtualParameters.getSerialNumber", "DeviceID.SerialNumber", "InternetGatewayDevice.DeviceInfo.X_CU_SerialNumber"),
        "ponMode" to listOf("VirtualParameters.getponmode", "VirtualParameters.getPONMode", "InternetGatewayDevice.WANDevice.*.WANCommonInterfaceConfig.WANAccessType"),
        "onuSerial" to listOf("VirtualParameters.getSerialNumber", "DeviceID.SerialNumber", "InternetGatewayDevice.DeviceInfo.SerialNumber",
            "InternetGatewayDevice.DeviceInfo.X_CU_SerialNumber", "InternetGatewayDevice.WANDevice.*.WANEthernetInterfaceConfig.SerialNumber",
            "InternetGatewayDevice.WANDevice.*.X_ZTE_ONU.SerialNumber", "InternetGatewayDevice.X_ZTE_ONU.SerialNumber",
            "InternetGatewayDevice.WANDevice.*.X_CMCC_Onu.SerialNumber"),
        "ontAdminState" to listOf("InternetGatewayDevice.WANDevice.*.WANEthernetInterfaceConfig.Enable", "InternetGatewayDevice.ONUDevice.*.AdminState",
            "VirtualParameters.onuAdmin", "InternetGatewayDevice.X_ZTE_ONU.AdminStatus", "Device.ONU.AdminState"),
        "onuLinkState" to listOf("InternetGatewayDevice.WANDevice.*.WANEthernetInterfaceConfig.LinkStatus", "VirtualParameters.linkStatus",
            "InternetGatewayDevice.WANDevice.*.X_PON_LinkStatus", "InternetGatewayDevice.ONUDevice.*.OperStatus"),
        "activeClients" to listOf("VirtualParameters.activedevices", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.*.TotalAssociations",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.*.WLAN_AssociatedDeviceNumberOfEntries"),
        "adminPass" to listOf(
            "InternetGatewayDevice.X_CU_Function.Web.AdminPassword",
            "InternetGatewayDevice.X_Authentication.WebAccount.Password",
            "InternetGatewayDevice.UserInterface.X_ZTE-COM_WebUserInfo.AdminPassword",
            "InternetGatewayDevice.UserInterface.X_HW_WebUserInfo.2.Password",
            "InternetGatewayDevice.DeviceInfo.X_FH_Account.X_FH_WebUserInfo.WebSuperPassword",
            "InternetGatewayDevice.DeviceInfo.X_FH_Account.X_FH_WebUserInfo.WebPassword",
            "InternetGatewayDevice.User.1.Password",
            "InternetGatewayDevice.DeviceInfo.X_CMCC_TeleComAccount.Password",
            "InternetGatewayDevice.DeviceInfo.X_CT-COM_TeleComAccount.Password",
            "InternetGatewayDevice.UserInterface.X_ZTE-COM_WebUserInfo.UserPassword",
            "InternetGatewayDevice.UserInterface.X_HW_WebUserInfo.1.Password",
            "InternetGatewayDevice.X_ZTE-COM_UserInterface.X_ZTE-COM_WebUserInfo.AdminPassword"
        ),
        "pppoeUser" to listOf(
            "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.Username",
            "VirtualParameters.pppoeUsername",
            "VirtualParameters.pppoeUsername2",
            "VirtualParameters.pppoeUser",
            "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.UserName",
            "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Username",
            "InternetGatewayDevice.X_ZTE_PPPOE.Username",
            "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.X_ZTE-COM_Username",
            "InternetGatewayDevice.DeviceInfo.X_CMCC_PPP.Username"
        ),
        "pppoePass" to listOf(
            "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.Password",
            "VirtualParameters.pppoePassword",
            "VirtualParameters.pppoePass",
            "VirtualParameters.userPassword",
            "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.Password",
            "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Password",
            "InternetGatewayDevice.X_ZTE_PPPOE.Password",
            "InternetGatewayDevice.DeviceInfo.X_ZTE-COM_PPP.Password"
        ),
        "wifiPass" to listOf(
            "InternetGatewayDevice.LANDevice.1.PreSharedKey.1.KeyPassphrase",
            "InternetGatewayDevice.LANDevice.1.PreSharedKey.2.KeyPassphrase",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.KeyPassphrase",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.PreSharedKey.1.KeyPassphrase",
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.PreSharedKey",
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.KeyPassphrase",
            "InternetGatewayDevice.X_ZTE_PreSharedKey.1.KeyPassphrase",
            "InternetGatewayDevice.Device.WiFi.AccessPoint.1.X_ZTE-COM_PSK",
        ),
        "pppUser" to listOf(
            "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.Username",
            "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.UserName",
            "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Username",
            "InternetGatewayDevice.X_ZTE_PPPOE.Username",
            "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.X_ZTE-COM_Username",
            "InternetGatewayDevice.DeviceInfo.X_CMCC_PPP.Username"
        ),
        "pppPass" to listOf(
            "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.Password",
            "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.Password",
            "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Password",
            "InternetGatewayDevice.X_ZTE_PPPOE.Password",
            "InternetGatewayDevice.DeviceInfo.X_ZTE-COM_PPP.Password"
        ),
        "wanVlan" to listOf(
            "InternetGatewayDevice.WANDevice.*.WANEthernetInterfaceConfig.VLANID",
            "InternetGatewayDevice.WANDevice.*.WANPPPConnection.*.VLANID",
            "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.*.WANEthernetInterfaceConfig.VLANID",
            "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.*.WANPPPConnection.*.VLANID",
            "InternetGatewayDevice.DeviceInfo.X_FH_VLAN",
            "InternetGatewayDevice.DeviceInfo.X_ZTE_VLAN",
            "InternetGatewayDevice.DeviceInfo.X_CMCC_VLAN",
            "InternetGatewayDevice.DeviceInfo.X_HW_VLANID"
        ),
        "bindSsid1" to listOf(
            "VirtualParameters.bindSsid1",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_ZTE-COM_SSID",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_HW_SSID"
        ),
        "bindSsid2" to listOf(
            "VirtualParameters.bindSsid2",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.X_ZTE-COM_SSID",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.X_HW_SSID"
        ),
        "bindLan1" to listOf(
            "VirtualParameters.bindLan1",
            "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.1",
            "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig"
        ),
        "bindLan2" to listOf("VirtualParameters.bindLan2", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.2"),
        "bindLan3" to listOf("VirtualParameters.bindLan3", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.3"),
        "bindLan4" to listOf("VirtualParameters.bindLan4", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.4")
    )
    // Output map from full path to value, shared by both passes and by addCandidates. Each path
    // appears at most once, and a later write replaces the earlier value. mutableMapOf keeps the
    // order of first insertion, and reassigning a key does not move it. So the map given to
    // setDeviceParameters lists paths in the order they were first written, even when a later pass
    // changed their value. Paths containing an asterisk are stored as literal strings, with the
    // asterisk included.
    val expanded = mutableMapOf<String, String>()
    // simpleParams is walked in its own iteration order, and that order decides which value wins
    // when two branches share a path. For example, bindLan2 and bindLan3 both write
    // "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig". If bindLan2 comes first and
    // bindLan3 second, with no bindLan1 given, that path ends with the bindLan3 value. If bindLan1
    // is given, the second pass below overwrites that path with the bindLan1 value whatever the
    // order.
    for ((key, value) in simpleParams) {
        // Names match exactly and case-sensitively, so "SSID" or "WifiPass" fall to the else
        // branch. Every branch writes the same unchanged string to all its paths; there is no
        // per-path conversion, so an ssidEnabled value goes as-is to both Enable and Status
        // fields. The else branch stores any unmatched name as a path of its own. This includes
        // names such as adminPass or pppoeUser that appear only in extraCandidates. For example,
        // adminPass="x" produces an entry "adminPass" -> "x" here, then twelve admin-login paths
        // in the second pass, thirteen entries in all.
        when (key) {
            "wifiPass" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.LANDevice.1.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.PreSharedKey.2.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.PreSharedKey.1.KeyPassphrase",
                "VirtualParameters.WlanPassword", "VirtualParameters.WlanPasswordR",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_HW_PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.UserInterface.X_HW_WLAN.Passphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.PreSharedKey",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.PreSharedKey.1.PreSharedKey",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.PreSharedKey",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.KeyPassphrase",
                "InternetGatewayDevice.UserInterface.X_HW_WLAN.KeyPassphrase",
                "InternetGatewayDevice.X_ZTE_PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.X_ZTE_PSK",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_ZTE-COM_PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.X_ZTE-COM_PreSharedKey.1.KeyPassphrase",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.X_ZTE-COM_PSK"))
            "wanGateway" -> {
                // wanGateway is written inline rather than through addCandidates and has no
                // fallback list in extraCandidates. A gateway value therefore reaches exactly two
                // paths: the IP connection gateway here and the PPP connection gateway on the next
                // line.
                expanded["InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DefaultGateway"] = value
                // Same WANDevice 1, WANConnectionDevice 1, connection 1 indices as the IP line
                // above, but on the PPP connection. The device gets the gateway on whichever of
                // the two connection types it actually carries.
                expanded["InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.DefaultGateway"] = value
            }
            "bindSsid1" -> addCandidates(expanded, key, value, listOf("VirtualParameters.bindSsid1", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_HW_SSID", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_ZTE-COM_SSID"))
            "bindSsid2" -> addCandidates(expanded, key, value, listOf("VirtualParameters.bindSsid2", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.X_HW_SSID", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.X_ZTE-COM_SSID"))
            "wanStaticIP" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.ExternalIPAddress",
                "Device.IP.Interface.1.IPv4Address.1.IPAddress"))
            "wanDNS" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DNSServers",
                "InternetGatewayDevice.DeviceInfo.DNSServers",
                "Device.DNS.UserDNSServers"))
            "pppPass" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Password",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.2.Password",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.2.WANPPPConnection.1.Password",
                "VirtualParameters.pppoePassword", "VirtualParameters.pppoePass",
                "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.Password",
                "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Password",
                "InternetGatewayDevice.X_ZTE_PPPOE.Password",
                "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.Password",
                "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Password",
                "VirtualParameters.pppoePassword", "VirtualParameters.pppoePass",
                "VirtualParameters.userPassword"))
            "pppUser" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Username",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.2.Username",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.2.WANPPPConnection.1.Username",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.2.WANPPPConnection.2.Username",
                "VirtualParameters.pppoeUsername", "VirtualParameters.pppoeUsername2",
                "VirtualParameters.pppoeUser",
                "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.UserName",
                "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Username",
                "InternetGatewayDevice.X_ZTE_PPPOE.Username",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.X_ZTE-COM_Username",
                "InternetGatewayDevice.DeviceInfo.X_HW_PPPoE.UserName",
                "InternetGatewayDevice.UserInterface.X_HW_PPPOE.Username",
                "VirtualParameters.pppoeUsername", "VirtualParameters.pppoeUser",
                "VirtualParameters.userName"))
            "ssid" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.SSID",
                "VirtualParameters.SSID", "VirtualParameters.SSID_ALL",
                "VirtualParameters.SSID-5G", "VirtualParameters.SSID_5G",
                "InternetGatewayDevice.WLANDevice.1.WLANConfiguration.1.SSID",
                "InternetGatewayDevice.WLANDevice.1.WLANConfiguration.2.SSID",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.SSID",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.2.SSID",
                "InternetGatewayDevice.UserInterface.WLAN.SSID",
                "InternetGatewayDevice.UserInterface.X_HW_WLAN.1.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_HW_SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID_2G",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID_5G",
                "InternetGatewayDevice.X_ZTE_WLANConfiguration.1.SSID",
                "InternetGatewayDevice.LANDevice.1.X_ZTE_WLANConfiguration.1.SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_ZTE-COM_SSID",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.X_ZTE-COM_SSID",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.X_ZTE-COM_SSID"))
            "ssidEnabled" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.Enable",
                "InternetGatewayDevice.WLANDevice.1.WLANConfiguration.1.Enable",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.Enable",
                "VirtualParameters.SSIDEnabled",
                "InternetGatewayDevice.UserInterface.X_HW_WLAN.Enable",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.Status"))
            "wifiSecurity" -> addCandidates(expanded, key, value, listOf(
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.Security.Mode",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.Security.Mode",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.Security.Mode",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.Security.Mode",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.Security.ModeEnabled",
                "InternetGatewayDevice.Device.WiFi.AccessPoint.1.Security.Mode",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_HW_SecurityMode",
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.X_ZTE-COM_SecurityMode",
                "InternetGatewayDevice.UserInterface.X_HW_WLAN.SecurityMode",
                "VirtualParameters.WlanSecurity", "VirtualParameters.WlanAuthMode"))
            "bindLan1" -> addCandidates(expanded, key, value, listOf("VirtualParameters.bindLan1", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig"))
            "bindLan2" -> addCandidates(expanded, key, value, listOf("VirtualParameters.bindLan2", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig"))
            "bindLan3" -> addCandidates(expanded, key, value, listOf("VirtualParameters.bindLan3", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig"))
            "bindLan4" -> addCandidates(expanded, key, value, listOf("VirtualParameters.bindLan4", "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig"))
            "wanType" -> addCandidates(expanded, key, value, listOf("InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ConnectionType"))
            "wanVlan" -> addCandidates(expanded, key, value, listOf("InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.VLANID", "InternetGatewayDevice.DeviceInfo.X_HW_VLANID",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.X_HW_VLANID"))
            "wanEnabled" -> addCandidates(expanded, key, value, listOf("InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Enable",
                "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.Enable"))
            else -> expanded[key] = value
        }
    }
    // Also write each given simple value to its extra vendor paths
    for ((sk, cand) in extraCandidates) {
        // Second pass. It runs only after every simple name has gone through the when, so on any
        // path shared with a branch list, the fallback value here is the final one. For example,
        // wanStaticIP writes "Device.IP.Interface.1.IPv4Address.1.IPAddress" in the first pass.
        // pppoeIP has no branch, but its fallback list holds that same path. If both names are
        // given, the path ends with the pppoeIP value whatever order simpleParams has. The elvis
        // continue skips only names that are absent from simpleParams. A name present with an
        // empty string is still written.
        val sval = simpleParams[sk] ?: continue
        // Each fallback path is set to the simple value, replacing whatever the first pass or an
        // earlier table entry put there. New paths are appended after the first-pass entries, in
        // table order.
        for (c in cand) expanded[c] = sval
    }
    // Every input name adds at least one entry, either through a branch list or the else branch.
    // So the map is empty only when simpleParams itself is empty. In that case the function
    // returns a failure pair with a message and never calls setDeviceParameters.
    if (expanded.isEmpty()) return Pair(false, "No parameters to set")
    // The whole expanded map goes to the device in one call with the given deviceId. The Boolean
    // and optional message returned by setDeviceParameters come back to the caller unchanged, with
    // no check or retry here. Callers therefore see one result for the entire batch, not one per
    // path.
    return setDeviceParameters(deviceId, expanded)
}

/**
 * Shared writer for the when branches. It puts one value on every path in the list, in list order,
 * into the caller's map, and returns nothing. Like any map write, it replaces a value already
 * stored at a path. That is why the order of calls across names, and the second pass that follows,
 * decide the final values.
 */
private fun addCandidates(expanded: MutableMap<String, String>, name: String, value: String, candidates: List<String>) {
    // Each write keeps the path's original position in the map if it was already present.
    // Otherwise it appends the path at the end.
    for (c in candidates) expanded[c] = value
}

/*
 * Builds TR-069 parameter paths for one WAN connection of a device and hands them to
 * setDeviceParameters, after checking that the index is 1 to 8, the type is ppp or ip and every
 * key is allowed; the first bad input returns (false, reason) without any update.
 */
package com.cms.nettik

internal suspend fun MikroTikViewModel.setWanConnectionParameters(connectionIndex: Int, connectionType: String, parameters: Map<String, Any?>, deviceId: String): Pair<Boolean, String?> {
    // Validate connection index
    if (connectionIndex !in 1..8) return Pair(false, "Invalid connection index. Must be between 1 and 8.")
    // Validate connection type
    val typeLower = connectionType.lowercase()
    if (typeLower !in listOf("ppp", "ip")) return Pair(false, "Invalid connection type. Must be 'ppp' or 'ip'.")
    // For index 2 and type "PPP" this gives
    // InternetGatewayDevice.WANDevice.1.WANConnectionDevice.2.WANPPPConnection.1, as the type is
    // compared lowercased.
    val basePath = StringBuilder("InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$connectionIndex")
    if (typeLower == "ppp") basePath.append(".WANPPPConnection.1") else basePath.append(".WANIPConnection.1")
    // Validate parameters
    val validParams = setOf("Enable","ConnectionType","Username","Password","NATEnabled","IPProtocol","X_CT-COM_ServiceList","X_CT-COM_LanInterface","X_CT-COM_VLANID","WANInterface")
    val genieParams = mutableMapOf<String,String>()
    for ((k,v) in parameters) {
        if (k !in validParams && !k.startsWith("X_HW_") && !k.startsWith("X_FH_") && !k.startsWith("X_ZTE-") && !k.startsWith("X_CT-COM_") && !k.startsWith("X_")) return Pair(false, "Invalid parameter: $k")
        val path = "$basePath.$k"
        // Booleans become "1" or "0" and null an empty string, so Enable=true is sent as "1".
        val vstr = when (v) { is Boolean -> if (v) "1" else "0"; is Number -> v.toString(); null -> ""; else -> v.toString() }
        genieParams[path] = vstr
    }
    if (genieParams.isEmpty()) return Pair(false, "No valid parameters provided for update")
    return setDeviceParameters(deviceId, genieParams)
}

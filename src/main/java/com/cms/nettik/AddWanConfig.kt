/*
 * Validates a WAN connection request, turns the given parameters into a map of full TR-069 paths
 * to string values, and sends that map to the device in a single model.setDeviceParameters call.
 * The index and type are checked first. Each key is then checked while the map is built. The
 * ConnectionType and PPP credential checks come last, so any failure returns before the device is
 * contacted.
 */
package com.cms.nettik

/**
 * Creates or modifies a WAN connection using GenieACS API.
 */
suspend fun addWanConfig(
    connectionIndex: Int,
    connectionType: String,
    connectionName: String?,
    parameters: Map<String, Any?>,
    model: MikroTikViewModel,
    deviceId: String
): Pair<Boolean, String?> {
    // coerceIn followed by a comparison rejects anything outside 1..8: for example, 0 becomes 1,
    // no longer matches, and is refused.
    val index = connectionIndex.coerceIn(1, 8)
    if (index != connectionIndex) return Pair(false, "Invalid connection index. Must be between 1 and 8.")
    val type = connectionType.lowercase()
    if (type != "ppp" && type != "ip") return Pair(false, "Invalid connection type. Must be 'ppp' or 'ip'.")

    // For index 3 and type "ppp", this gives
    // "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.3.WANPPPConnection.1".
    val basePath = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$index." +
        if (type == "ppp") "WANPPPConnection.1" else "WANIPConnection.1"

    val allowedParams = setOf(
        "Name",
        "Enable",
        "ConnectionType",
        "Username",
        "Password",
        "NATEnabled",
        "IPProtocol",
        "X_CT-COM_ServiceList",
        "X_CT-COM_LanInterface",
        "WANInterface",
        "X_CT-COM_VLANID"
    )

    val genieParams = mutableMapOf<String, String>()
    if (!connectionName.isNullOrBlank()) {
        // Because this is written before the loop, a "Name" entry in parameters overwrites it.
        genieParams["$basePath.Name"] = connectionName
    }
    for ((k, vAny) in parameters) {
        // Any key starting with "X_" passes, so the narrower vendor prefixes are already covered
        // by the last check.
        val ok = allowedParams.contains(k) || k.startsWith("X_HW_") || k.startsWith("X_FH_") ||
            k.startsWith("X_ZTE-") || k.startsWith("X_CT-COM_") || k.startsWith("X_")
        if (!ok) return Pair(false, "Invalid parameter: $k")
        val path = "$basePath.$k"
        // Booleans become "1" or "0", and null becomes an empty string.
        val value = when (vAny) {
            is Boolean -> if (vAny) "1" else "0"
            is Number -> vAny.toString()
            null -> ""
            else -> vAny.toString()
        }
        genieParams[path] = value
    }

    // Only the key's presence is checked, so a null value still passes.
    if (!parameters.containsKey("ConnectionType")) {
        return Pair(false, "Missing required parameter: ConnectionType")
    }
    if (type == "ppp") {
        // The safe cast turns non-String values into null, so they count as missing credentials.
        val un = parameters["Username"] as? String
        val pw = parameters["Password"] as? String
        if (un.isNullOrBlank() || pw.isNullOrBlank()) {
            return Pair(false, "Username and Password are required for PPPoE connections")
        }
    }

    return model.setDeviceParameters(deviceId, genieParams)
}

/*
 * Clears one WAN connection slot by disabling it and blanking its fields on both the IP and PPP
 * objects at that index, in one setDeviceParameters call. The index and type are validated as in
 * addWanConfig, but the paths never depend on the type. A connection whose name or service list
 * looks like the management link is refused unless confirmTr069Delete is true.
 */
package com.cms.nettik

/**
 * Deletes (clears) an existing WAN connection using GenieACS API.
 */
suspend fun deleteWanConfig(
    connectionIndex: Int,
    connectionType: String,
    connectionName: String?,
    serviceList: String?,
    confirmTr069Delete: Boolean,
    model: MikroTikViewModel,
    deviceId: String
): Pair<Boolean, String?> {
    val index = connectionIndex.coerceIn(1, 8)
    if (index != connectionIndex) return Pair(false, "Invalid connection index. Must be between 1 and 8.")
    val type = connectionType.lowercase()
    if (type != "ppp" && type != "ip") return Pair(false, "Invalid connection type. Must be 'ppp' or 'ip'.")

    val isTR069 = isTR069Connection(connectionName, serviceList)
    if (isTR069 && !confirmTr069Delete) {
        // The caller can match this fixed code string to ask for confirmation and then call again
        // with the flag set.
        return Pair(false, "TR069_DELETE_CONFIRM_REQUIRED")
    }

    // Clear common fields on both IP and PPP candidates to fully disable regardless of actual type
    val baseIp = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$index.WANIPConnection.1"
    val basePpp = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$index.WANPPPConnection.1"
    val params = mutableMapOf<String, String>()
    // Each field is written for both objects, because only one of them may actually exist at this
    // index.
    params["$baseIp.Enable"] = "0"
    params["$basePpp.Enable"] = "0"
    params["$baseIp.Name"] = ""
    params["$basePpp.Name"] = ""
    params["$baseIp.ConnectionType"] = ""
    params["$basePpp.ConnectionType"] = ""
    params["$baseIp.Username"] = ""
    params["$basePpp.Username"] = ""
    params["$baseIp.Password"] = ""
    params["$basePpp.Password"] = ""
    // Clear VLAN
    params["$baseIp.X_CT-COM_VLANID"] = ""
    params["$basePpp.X_CT-COM_VLANID"] = ""
    return model.setDeviceParameters(deviceId, params)
}

/**
 * A null argument is treated as empty. For example, name "Internet" and svc "cwmp" give "INTERNET
 * CWMP", which contains "CWMP", so the result is true.
 */
private fun isTR069Connection(name: String?, svc: String?): Boolean {
    val x = ((name ?: "") + " " + (svc ?: "")).uppercase()
    return x.contains("TR069") || x.contains("CWMP")
}

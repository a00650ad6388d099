/*
 * Turns off one WAN connection by setting its Enable parameter to "0". Any type other than "ppp"
 * (any case) selects the IP object, and the index is used without a range check.
 */
package com.cms.nettik

/**
 * Disables (turns off) a WAN connection using GenieACS API.
 */
suspend fun disableWanConnection(
    connectionType: String,
    connectionIndex: Int,
    model: MikroTikViewModel,
    deviceId: String
): Pair<Boolean, String?> {
    val type = connectionType.lowercase()
    val basePath = if (type == "ppp") {
        "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$connectionIndex.WANPPPConnection.1"
    } else {
        "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$connectionIndex.WANIPConnection.1"
    }
    val params = mapOf(
        "$basePath.Enable" to "0"
    )
    return model.setDeviceParameters(deviceId, params)
}

/*
 * Describes one device as a flat record of PPPoE and Wi-Fi credentials, signal and status
 * readings, WAN settings, and the rawJson text kept alongside them.
 */
package com.cms.nettik

/**
 * Only deviceId is required, and every other field defaults to empty text, false or 0L, so
 * readings such as rxPower stay unparsed strings.
 */
data class AcsDeviceDetail(
    val deviceId: String,
    val pppoeUsername: String = "",
    val pppoePassword: String = "",
    val serial: String = "",
    val ponMode: String = "",
    val productClass: String = "",
    val lastInform: String = "",
    val lastInformEpoch: Long = 0L,
    val isOnline: Boolean = false,
    val onlineSignal: String = "",
    val ssid: String = "",
    val wifiPassword: String = "",
    val activeClients: String = "",
    val rxPower: String = "",
    val temperature: String = "",
    val pppoeIP: String = "",
    val ipTr069: String = "",
    // WAN info
    val wanType: String = "",
    val wanStaticIP: String = "",
    val wanGateway: String = "",
    val wanDNS: String = "",
    val wanVlan: String = "",
    val wanEnabled: Boolean = false,
    val rawJson: String = ""
)

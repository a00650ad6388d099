/*
 * Describes one Onu as an immutable record; only id is required, so a record can be built from
 * partial data and filled in later with copy.
 */
package com.cms.nettik

/**
 * Every field except onuIndex is text, including measurements such as rxPower.
 */
data class Onu(
    val id: String,
    val serial: String = "",
    val mac: String = "",
    val description: String = "",
    val status: String = "",
    val rxPower: String = "",
    val txPower: String = "",
    val onuIndex: Int = 0,
      val vendor: String= "",
    val model:  String= "",
    val location: String= "",
    val slotPonOnu:  String = "",
    val firmware: String= "",
    val uptime:  String = "",
    val ifOperStatus:  String = "",
    val inBps: String= "",
    val outBps: String= "",
    val errorRate: String= "",
    val activeAlarms: String= "",
    val lastConfigChange:  String = "",
    val contact:  String = "",
    val notes:  String = ""

)

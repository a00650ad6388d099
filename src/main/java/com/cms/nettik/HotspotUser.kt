/*
 * Describes a hotspot user; all fields but id, name and profile default to empty or false.
 */
package com.cms.nettik

data class HotspotUser(
    val id: String,
    val name: String,
    val profile: String,
    val password: String = "",
    val uptime: String = "",
    val bytesIn: String = "",
    val bytesOut: String = "",
    val comment: String = "",
    val disabled: Boolean = false,
    val server: String = "",
    val macAddress: String = ""
)

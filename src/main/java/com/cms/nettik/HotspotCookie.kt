/*
 * Holds one hotspot cookie record; only id must be given, and the other fields have defaults.
 */
package com.cms.nettik

data class HotspotCookie(
    val id: String, 
    val user: String = "", 
    val host: String = "", 
    val macAddress: String = "", 
    val expires: String = "", 
    val uptime: String = ""
)

/*
 * Holds one Olt's host, SNMP defaults (port 161, community "public"), label and Pon list as an
 * immutable value.
 */
package com.cms.nettik

data class Olt(
    val id: String,
    val host: String,
    val community: String = "public",
    val port: Int = 161,
    val label: String = "",
    val pons: List<Pon> = emptyList()
)

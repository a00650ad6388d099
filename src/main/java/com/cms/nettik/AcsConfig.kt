/*
 * Holds ACS connection settings, disabled by default, with the port kept as text.
 */
package com.cms.nettik

data class AcsConfig(
    val enabled: Boolean = false,
    val host: String = "",
    val port: String = "7557",
    val protocol: String = "http",
    val username: String = "",
    val password: String = ""
)

/*
 * Groups a router's host, port, user, pass and label; port defaults to 8728.
 */
package com.cms.nettik

data class RouterConfig(
    val host: String = "",
    val port: String = "8728",
    val user: String = "",
    val pass: String = "",
    val label: String = ""
)

/*
 * Holds one PPPoE account; id, name, service and profile are required, and the others have
 * defaults.
 */
package com.cms.nettik

data class PPPoEUser(
    val id: String,
    val name: String,
    val service: String,
    val profile: String,
    val password: String = "",
    val remoteAddress: String = "",
    val comment: String = "",
    val disabled: Boolean = false
)

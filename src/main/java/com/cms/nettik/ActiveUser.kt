/*
 * Holds one active session record as strings, plus optional online and device fields that default
 * to null.
 */
package com.cms.nettik

data class ActiveUser(
    val id: String, 
    val user: String, 
    val address: String, 
    val uptime: String, 
    val service: String,
    val online: Boolean? = null,
    val device: String? = null
)

/*
 * Holds one profile's settings as an immutable value, so equality and copy() work field by field.
 */
package com.cms.nettik

/**
 * Only id, name and type are required; every other field is text with a default, even counts such
 * as sharedUsers ("1").
 */
data class MikroTikProfile(
    val id: String,
    val name: String,
    val rateLimit: String = "",
    val sharedUsers: String = "1",
    val localAddress: String = "",
    val remoteAddress: String = "",
    val type: ProfileType,
    val validity: String = "",
    val price: String = "",
    val sellingPrice: String = "",
    val expmode: String = "0",
    val lockUser: String = "Disable",
    val serverLock: String = "Disable",
    val parentQueue: String = "",
    val addressPool: String = ""
)

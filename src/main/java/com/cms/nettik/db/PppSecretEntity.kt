/*
 * Room row for one secret, keyed by an id the caller supplies.
 */
package com.cms.nettik.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Phone defaults to empty rather than null.
 */
@Entity(tableName = "ppp_secret")
data class PppSecretEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val phone: String = ""
)

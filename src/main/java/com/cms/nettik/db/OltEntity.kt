/*
 * Room row for one OLT, keyed by a caller-supplied text id; label sets the listing order.
 */
package com.cms.nettik.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "olt")
data class OltEntity(
    @PrimaryKey val id:        String,
    val host:                  String,
    val community:             String,
    val port:                  Int,
    val label:                 String
)

/*
 * Room row for one PON of an OLT, holding its ONU counts. Room generates the id when it is left at
 * 0, rawIndex is the value ONUs point at, and deleting the parent OLT cascades to these rows.
 */
package com.cms.nettik.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "pon",
    foreignKeys = [ForeignKey(
        entity        = OltEntity::class,
        parentColumns = ["id"],
        childColumns  = ["oltId"],
        onDelete      = ForeignKey.CASCADE
    )],
    indices = [Index("oltId")]
)
data class PonEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val oltId:                 String,
    val index:                 Int,
    val rawIndex:              Int,
    val name:                  String,
    val total:                 Int,
    val online:                Int,
    val offline:               Int
)

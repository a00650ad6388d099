/*
 * Room row for one ONU, tied to its OLT through oltId. The foreign key makes deleting the OLT
 * delete its ONUs too, and the oltId index serves that lookup and deleteOnusForOlt. An ONU links
 * to its PON only by ponRawIndex, which PonWithOnus matches against PonEntity.rawIndex.
 */
package com.cms.nettik.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "onu",
    foreignKeys = [ForeignKey(
        entity        = OltEntity::class,
        parentColumns = ["id"],
        childColumns  = ["oltId"],
        onDelete      = ForeignKey.CASCADE
    )],
    indices = [Index("oltId")]
)
data class OnuEntity(
    @PrimaryKey val id:        String,
    val oltId:                 String,
    val ponRawIndex:           Int,
    val description:           String = "",
    val serial:                String,
    val mac:                   String,
    val status:                String,
    val rxPower:               String,
    val txPower:               String,
    val onuIndex:              Int,
    val vendor:                String,
    val model:                 String,
    val uptime:                String
)

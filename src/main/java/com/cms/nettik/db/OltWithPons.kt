/*
 * Loads an OLT with its PON rows (pon.oltId = olt.id), each carrying its ONUs.
 */
package com.cms.nettik.db

import androidx.room.Embedded
import androidx.room.Relation

data class OltWithPons(
    @Embedded val olt: OltEntity,
    @Relation(entity = PonEntity::class, parentColumn = "id", entityColumn = "oltId")
    val pons: List<PonWithOnus>
)

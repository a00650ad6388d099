/*
 * Pairs a PON with the ONUs whose ponRawIndex equals its rawIndex.
 */
package com.cms.nettik.db

import androidx.room.Embedded
import androidx.room.Relation

data class PonWithOnus(
    @Embedded val pon: PonEntity,
    @Relation(parentColumn = "rawIndex", entityColumn = "ponRawIndex")
    val onus: List<OnuEntity>
)

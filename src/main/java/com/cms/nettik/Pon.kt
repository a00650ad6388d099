/*
 * Immutable Pon snapshot; rawIndex defaults to index, and the counts are stored, not computed from
 * onuList.
 */
package com.cms.nettik

data class Pon(
    val index: Int,
    val rawIndex: Int = index,
    val name: String = "",
    val onuList: List<Onu> = emptyList(),
    val total: Int = 0,
    val online: Int = 0,
    val offline: Int = 0
)

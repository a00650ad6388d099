/*
 * Turns the in-memory ONUs of one OLT into database rows, each tagged with its OLT id and PON raw
 * index, then swaps them in for the OLT's stored rows; errors are swallowed.
 */
package com.cms.nettik

import com.cms.nettik.db.OnuEntity

/**
 * Replaces the stored ONU rows of the OLT [oltId] with the ONUs currently held
 * in memory for all of its PONs.
 */
internal suspend fun MikroTikViewModel.storeOnusForOlt(oltId: String) {
    try {
        val dao = db.oltDao()
        // An OLT id not held in memory returns without touching stored rows.
        val olt = _olts.value.find { it.id == oltId } ?: return

        val allOnus = olt.pons.flatMap { pon ->
            pon.onuList.map { onu ->
                OnuEntity(
                    id           = onu.id,
                    oltId        = oltId,
                    ponRawIndex  = pon.rawIndex,
                    serial       = onu.serial,
                    mac          = onu.mac,
                    status       = onu.status,
                    rxPower      = onu.rxPower,
                    txPower      = onu.txPower,
                    onuIndex     = onu.onuIndex,
                    vendor       = onu.vendor,
                    model        = onu.model,
                    uptime       = onu.uptime
                )
            }
        }

        // The delete runs even when the list is empty, so an OLT with no ONUs in memory is left
        // with no stored rows.
        dao.deleteOnusForOlt(oltId)
        if (allOnus.isNotEmpty()) dao.insertOnus(allOnus)
    } catch (_: Exception) { }
}

package com.cms.nettik

import com.cms.nettik.db.OltEntity
import com.cms.nettik.db.PonEntity

/**
 * Stores the OLT row, then replaces every stored PON row of oltId with pons.
 */
internal suspend fun MikroTikViewModel.storeOltAndPons(olt: Olt, oltId: String, pons: List<Pon>) {
    try {
        val oltDao = db.oltDao()
        oltDao.insertOlt(OltEntity(olt.id, olt.host, olt.community, olt.port, olt.label))
        // Replace the whole PON set for this OLT: drop the stored rows
        // before inserting the current PON rows.
        oltDao.deletePonsForOlt(oltId)
        val ponEntities = pons.map {
            PonEntity(
                oltId = oltId,
                index = it.index,
                rawIndex = it.rawIndex,
                name = it.name,
                total = it.total,
                online = it.online,
                offline = it.offline
            )
        }
        // An empty pons list still leaves the stored PON rows cleared; only the insert is skipped.
        if (ponEntities.isNotEmpty()) oltDao.insertPons(ponEntities)
    } catch (_: Exception) { /* persistence is best-effort */ }
}

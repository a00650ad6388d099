/*
 * Suspending pass-through that returns dao.getAllOltsWithPons unchanged.
 */
package com.cms.nettik

import com.cms.nettik.db.OltDao
import com.cms.nettik.db.OltWithPons

suspend fun loadOltsWithPons(dao: OltDao): List<OltWithPons> {
    return dao.getAllOltsWithPons()
}

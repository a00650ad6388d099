/*
 * After a 3000 ms delay, sets the notice to null; cancellation skips it.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearHotspotNotice14_1_1(hotspotNoticeState: MutableState<String?>) {

    delay(3000)

    hotspotNoticeState.value = null

}

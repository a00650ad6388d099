/*
 * Waits three seconds, then clears the PPP notice by setting it to null.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearPppNotice(pppNotice: MutableState<String?>) {
    delay(3000); pppNotice.value = null
}

/*
 * Waits three seconds, then sets the given PPP notice state to null.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearPppNoticeThird(pppNotice: MutableState<String?>) { delay(3000); pppNotice.value = null }

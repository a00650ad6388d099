/*
 * Clears the shared notice to null 2200 ms after this clearer enters composition.
 */
package com.cms.nettik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun BrandingLogoNoticeClearer(
    notice: MutableState<String?>
) {
    // With a Unit key, recomposition never restarts the timer, but leaving composition early
    // cancels it and leaves the notice set.
    LaunchedEffect(Unit) {
        delay(2200)
        notice.value = null
    }
}

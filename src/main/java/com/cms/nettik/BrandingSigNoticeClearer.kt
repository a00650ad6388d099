/*
 * Clears the shared notice to null 2200 ms after this clearer first composes.
 */
package com.cms.nettik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun BrandingSigNoticeClearer(
    notice: MutableState<String?>
) {
    // The Unit key runs the timer once per entry into composition, and disposal before 2200 ms
    // skips the clearing.
    LaunchedEffect(Unit) {
        delay(2200)
        notice.value = null
    }
}

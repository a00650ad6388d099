/*
 * Shows each generate-complete message as a snackbar; showSnackbar suspends, so later messages
 * wait their turn.
 */
package com.cms.nettik

import androidx.compose.material3.SnackbarHostState

internal suspend fun kotlinx.coroutines.CoroutineScope.collectHotspotGenerateComplete(
    viewModel: MikroTikViewModel,
    snackbarHostState: SnackbarHostState,
) {
    viewModel.hotspotGenerateComplete.collect { msg -> snackbarHostState.showSnackbar(msg) }
}

/*
 * Moves the screen to page 1, then loads PPP data once connected or records an error if the
 * connection wait fails.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun connectAndLoadPppoe(viewModel: MikroTikViewModel, page: MutableIntState) {
    page.intValue = 1
    // When already connected, no new attempt is made, but the 15-second wait below still runs.
    if (!viewModel.isConnected) {
        viewModel.connectToRouter()
    }
    val ok = withTimeoutOrNull(15000) {
        awaitConnected(viewModel)
    }
    // null means the check did not finish within the timeout
    if (ok != null) viewModel.ensurePppLoaded(true)
    else viewModel.errorMessage = "Koneksi ke router gagal/timeout"
}

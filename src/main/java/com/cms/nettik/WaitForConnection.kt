/*
 * Suspends, checking every 200 ms, until isConnected is true, then returns true.
 */
package com.cms.nettik

import kotlinx.coroutines.delay

private suspend fun waitForConnection(viewModel: MikroTikViewModel): Boolean {
        while (!viewModel.isConnected) {
            delay(200)
        }
        return true
    }

/*
 * Suspends, polling every 200 ms until the view model reports connected, then returns true.
 */
package com.cms.nettik

import kotlinx.coroutines.delay

private suspend fun awaitConnectedNested(viewModel: MikroTikViewModel): Boolean {
    while (!viewModel.isConnected) delay(200)
    return true
}

/*
 * Polls isConnected every 200 ms, suspending until true; never returns false.
 */
package com.cms.nettik

import kotlinx.coroutines.delay

// Tunggu sampai terkoneksi
internal suspend fun awaitConnected(viewModel: MikroTikViewModel): Boolean {
    while (!viewModel.isConnected) delay(200)
    return true
}

package com.cms.nettik

import kotlinx.coroutines.delay

/**
 * Polls every 200 ms; always returns true, or waits until cancelled.
 */
internal suspend fun awaitConnected(vm: MikroTikViewModel): Boolean {

    while (!vm.isConnected()) {

        delay(200)

    }

    return true

}

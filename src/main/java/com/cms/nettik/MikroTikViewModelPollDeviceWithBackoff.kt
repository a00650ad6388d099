/*
 * Polls one device's raw ACS data while the scope is active, saving each successful body under its
 * id in the view model's device map and waiting a growing backoff between polls.
 */
package com.cms.nettik

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollDeviceWithBackoff(pollIntervalMs: Long, model: MikroTikViewModel, id: String) {
    var backoff = pollIntervalMs
    while (this.isActive) {
        try {
            val (ok, body) = model.fetchAcsDeviceRaw(id)
            if (ok) {
                model._deviceJsonMap.value = model._deviceJsonMap.value.toMutableMap().also { m -> m[id] = body }
                backoff = pollIntervalMs
            } else {
                // double the wait after a failed poll, capped at one minute
                backoff = minOf(backoff * 2, 60000L)
            }
        } catch (_: Exception) {
            // Thrown errors back off like failed responses: with 5000 ms the waits become 10000,
            // 20000, 40000, then stay at 60000.
            backoff = minOf(backoff * 2, 60000L)
        }
        try { delay(backoff) } catch (_: Exception) { break }
    }
}

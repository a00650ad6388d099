/*
 * Fetches status, signal and serial for each listed PON of one OLT in turn, publishing
 * processed/total under the OLT id in the shared progress map; per-PON failures are swallowed and
 * cancellation is rethrown.
 */
package com.cms.nettik

internal suspend fun MikroTikViewModel.fetchOnuProgress(
    oltId: String,
    filteredPons: List<Pon>
) {
    try {
        val totalJobs = filteredPons.size
        // With no PONs no entry is added, and the removal in finally then changes nothing.
        if (totalJobs > 0) {
            _snmpProgress.value = _snmpProgress.value + (oltId to MikroTikViewModel.SnmpProgress(0, totalJobs))
        }
            var processed = 0

            filteredPons.forEach { pon ->
                try {
                    // Only status, signal and serial are fetched per PON here.
                    fetchOnusForPon(oltId, pon.rawIndex, setOf("status", "rxPower", "serial"))
                } catch (e: Exception) {
                    // A failed PON is skipped; a cancelled scope stops the loop.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                }

                // Counted for failed PONs too, so 4 PONs end at 4/4 before finally removes the
                // entry.
                processed++
                _snmpProgress.value = _snmpProgress.value + (oltId to MikroTikViewModel.SnmpProgress(processed, totalJobs))
            }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
    } finally {
        _snmpProgress.value = _snmpProgress.value - oltId
    }
}

package com.cms.nettik

// Polls each OLT's device scalars and records its uptime and CPU values.
internal suspend fun MikroTikViewModel.fetchOltScalars() {
    // A failed poll yields an empty map, so that OLT keeps its previous uptime and CPU values.
    _olts.value.forEach { olt ->
        val results = try { snmpClient.fetchDeviceScalars(olt) } catch (_: Exception) { emptyMap<String, String>() }
        try {
            // Written only when the poll returned the value.
            results["uptime"]?.let   { v -> _oltUptimeMap.value = _oltUptimeMap.value + (olt.id to v) }
            results["cpu"]?.let      { v -> _oltCpuMap.value = _oltCpuMap.value + (olt.id to v) }
        } catch (_: Exception) { }
    }
}

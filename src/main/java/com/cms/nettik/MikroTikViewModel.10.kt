package com.cms.nettik

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MikroTikViewModel(application: android.app.Application) : AndroidViewModel(application) {

    // How long a polled PON list counts as fresh
    private val LIST_TTL_MS = com.cms.nettik.snmp.SnmpConstants.PON_LIST_CACHE_TTL_MS

    private val snmpClient = SnmpClient()

    private val _olts = MutableStateFlow<List<Olt>>(emptyList())
    // Per-OLT loading flag, true while a PON fetch runs
    private val _oltLoadingMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    // Per-OLT CPU value taken from the device scalars
    val _oltCpuMap = MutableStateFlow<Map<String, String>>(emptyMap())
    // Per-OLT uptime string taken from the device scalars
    val _oltUptimeMap = MutableStateFlow<Map<String, String>>(emptyMap())
    // Per-OLT detected vendor name
    private val _oltVendorMap = MutableStateFlow<Map<String, String>>(emptyMap())
    // Per-OLT time of the last successful PON poll, ms since epoch
    private val _oltLastPolled = MutableStateFlow<Map<String, Long>>(emptyMap()) // oltId -> last poll timestamp ms
    // Per-OLT last error message, set to null on success
    private val _oltErrorMap = MutableStateFlow<Map<String, String?>>(emptyMap())
    suspend fun fetchPonsForOlt(oltId: String, force: Boolean) {
        val current = _olts.value
        // An unknown id returns before the loading flag is set, so no flag is left behind.
        val olt = current.firstOrNull { it.id == oltId } ?: return
        // A running fetch blocks another unless force is set; then both run, and the first to
        // finish clears the flag.
        if (_oltLoadingMap.value[oltId] == true && !force) return
        _oltLoadingMap.value = _oltLoadingMap.value + (oltId to true)
        try {
            // ── Detect and cache vendor ────────────────────────────
            try {
                // A failed vendor check keeps any earlier vendor and does not stop the PON fetch.
                val vendor = snmpClient.detectVendor(olt.host, olt.community, olt.port)
                _oltVendorMap.value = _oltVendorMap.value + (oltId to vendor)
            } catch (_: Exception) {}
            // ── Fetch device scalars ──────────────────────────────
            try {
                // A failed fetch yields an empty map, so earlier uptime and CPU values stay as
                // they were.
                val d = try { snmpClient.fetchDeviceScalars(olt) } catch (_: Exception) { emptyMap() }
                d["uptime"]?.let { _oltUptimeMap.value = _oltUptimeMap.value + (oltId to it) }
                d["cpu"]?.let    { _oltCpuMap.value = _oltCpuMap.value + (oltId to it) }
            } catch (_: Exception) {}
            // PON snapshot
            try {
                val pons = snmpClient.fetchPonsForOlt(olt)
                // Built from the list read at entry, so edits made to _olts during the fetches are
                // replaced.
                _olts.value = current.map { if (it.id == oltId) it.copy(pons = pons) else it }

                // Persist to database (background, best-effort)
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        val now = System.currentTimeMillis()
                        // Delete then insert replaces this OLT's rows; all new rows share one
                        // timestamp.
                        dao.deleteSnapshotsForOlt(oltId)
                        dao.insertOltSnapshots(pons.map {
                            OltDbEntity(oltId = oltId, ponId = it.id, index = it.index, name = it.name, status = it.status, onlineCount = it.onlineCount, totalCount = it.totalCount, lastUpdated = now)
                        })
                    } catch (_: Exception) { /* DB write is best-effort; SNMP poll still succeeded */ }
                }

                // Snapshot diff: compare old vs new PON ONU counts
                viewModelScope.launch {
                    val old = _olts.value.firstOrNull { it.id == oltId }?.pons?.associate { it.id to it.onlineCount } ?: emptyMap()
                    detectAndLogPonChanges(old, pons, oltId)
                }

                // Set only on success, so after a failure ensurePonsLoaded fetches again on its
                // next call.
                _oltLastPolled.value = _oltLastPolled.value + (oltId to System.currentTimeMillis())
                _oltErrorMap.value = _oltErrorMap.value + (oltId to null)
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                _oltErrorMap.value = _oltErrorMap.value + (oltId to (e.message ?: "Error loading PONs"))
            }
        } finally {
            // Runs on every exit, including the early catches, so the OLT is never left marked as
            // loading.
            _oltLoadingMap.value = _oltLoadingMap.value + (oltId to false)
        }
    }
    /**
     * Starts a PON load for the OLT unless its last poll is still within LIST_TTL_MS
     * and force is not set. Failures of the load are ignored.
     */
    fun ensurePonsLoaded(oltId: String, force: Boolean = false) {
        val now = System.currentTimeMillis()
        val last = _oltLastPolled.value[oltId]
        // A poll exactly LIST_TTL_MS old counts as stale.
        if (force || last == null || now - last >= LIST_TTL_MS) {
            viewModelScope.launch {
                try {
                    fetchPonsForOlt(oltId, force)
                } catch (_: Exception) {}
            }
        }
    }
}

package com.cms.nettik

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.cms.nettik.db.PppPaymentSummary
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private var pollingJob: Job? = null
    private val prefs: SharedPreferences

    var isConnected by mutableStateOf(false)
    var isConnecting by mutableStateOf(false)
    var acsEnabled by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    var isHotspotLoading by mutableStateOf(false)
    var isGeneratingHotspot by mutableStateOf(false)
    val hotspotGenerateProgress: StateFlow<Int> = _hotspotGenerateProgress
    val hotspotGenerateTotal: StateFlow<Int> = _hotspotGenerateTotal
    val hotspotGenerateComplete: SharedFlow<String> = _hotspotGenerateComplete
    var isDeletingHotspot by mutableStateOf(false)
    val hotspotDeleteProgress: StateFlow<Int> = _hotspotDeleteProgress
    val hotspotDeleteTotal: StateFlow<Int> = _hotspotDeleteTotal
    val hotspotCookies: StateFlow<List<HotspotCookie>> = _hotspotCookies
    val hotspotDeleteComplete: SharedFlow<String> = _hotspotDeleteComplete
    val scheduleCreateComplete: SharedFlow<String> = _scheduleCreateComplete
    var isPppLoading by mutableStateOf(false)
    var isPppReportLoading by mutableStateOf(false)
    var hotspotPollingEnabled by mutableStateOf(false)
    var pppPollingEnabled by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)

    // App login state
    var isAppLoggedIn by mutableStateOf(SessionManager.isLoggedIn(application))
    var showOltShortcut by mutableStateOf(false)

    val dashboardStats: StateFlow<DashboardStats> = _dashboardStats
    val hotspotUsers: StateFlow<List<HotspotUser>> = _hotspotUsers
    val activeUsers: StateFlow<List<ActiveUser>> = _activeUsers
    val pppoeUsers: StateFlow<List<PPPoEUser>> = _pppoeUsers
    val hotspotProfiles: StateFlow<List<MikroTikProfile>> = _hotspotProfiles

    // PPPoE profiles (plans)
    val pppoeProfiles: StateFlow<List<MikroTikProfile>> = _pppoeProfiles

    val ipPools: StateFlow<List<String>> = _ipPools
    val parentQueues: StateFlow<List<String>> = _parentQueues

    // Outstanding payments report state
    val pppReportUnpaid: StateFlow<List<PPPoEUser>> = _pppReportUnpaid
    val pppReportPaid: StateFlow<List<PppPaymentSummary>> = _pppReportPaid
    val pppReportTotal: StateFlow<Int> = _pppReportTotal
    val pppReportPriceMap: StateFlow<Map<String, Double>> = _pppReportPriceMap
    val pppReportPaidTotal: StateFlow<Double> = _pppReportPaidTotal
    val pppReportUnpaidTotal: StateFlow<Double> = _pppReportUnpaidTotal

    // Scheduler lookups by name, with the time they were fetched; failed lookups are cached as null
    private val schedulerCache = mutableMapOf<String, Pair<Long, PppUtils.SchedulerInfo?>>()
    private val SCHED_CACHE_TTL_MS: Long

    /**
     * Failed lookups are cached as null too, so a name that errors is not retried until
     * SCHED_CACHE_TTL_MS has passed since the failed attempt. Any other exception also yields
     * null, so callers must treat null as "unknown", not "no scheduler".
     */
    private suspend fun getSchedulerCached(name: String): PppUtils.SchedulerInfo? = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            val cached = schedulerCache[name]

            if (cached != null && now - cached.first < SCHED_CACHE_TTL_MS) {
                return@withContext cached.second
            }

            // A lookup failure is stored as null rather than skipped, which stops a missing
            // scheduler from being queried on every call.
            val fresh = try { getSchedulerForName(name) } catch (_: Exception) { null }
            schedulerCache[name] = now to fresh
            fresh
        } catch (_: Exception) {
            null
        }
    }

    // Lifecycle / polling helpers

    /** Enable hotspot data fetching; starts polling if connected. */
    fun enableHotspotPolling() {
        hotspotPollingEnabled = true
        // One pollingJob serves both hotspot and PPPoE. This guard keeps enabling the second kind
        // from starting a duplicate loop while the first is still active.
        if (isConnected && (pollingJob == null || !pollingJob!!.isActive)) {
            startDataPolling()
        }
    }

    /** Disable hotspot data fetching. */
    fun disableHotspotPolling() {
        // This only clears the flag. pollingJob is not cancelled here, so polling for the other
        // kind keeps running.
        hotspotPollingEnabled = false
    }

    /** Enable PPPoE data fetching; starts polling if connected. */
    fun enablePppPolling() {
        pppPollingEnabled = true
        if (isConnected && (pollingJob == null || !pollingJob!!.isActive)) {
            startDataPolling()
        }
    }

    /** Disable PPPoE data fetching. */
    fun disablePppPolling() {
        pppPollingEnabled = false
    }

    // Parse various date formats robustly
    private fun parseDateAnyShared(s: String?): LocalDate? {
        if (s.isNullOrBlank()) return null
        val trimmed = s.trim()
        // Capitalize first letter for month names (e.g., 'sep/01/2114' -> 'Sep/01/2114')
        val trimmedCap = if (trimmed.isNotEmpty()) {
            trimmed.replaceFirstChar { ch ->
                if (ch.isLowerCase()) ch.titlecase(java.util.Locale.ENGLISH) else ch.toString()
            }
        } else trimmed

        val patterns = listOf(
            "MMM/d/yyyy",
            "MMM/dd/yyyy",
            "M/d/yyyy",
            "MM/dd/yyyy",
            "d/M/yyyy",
            "dd/MM/yyyy",
            "yyyy-M-d",
            "yyyy-MM-dd",
            "yyyy/MM/dd",
            "dd-MM-yyyy",
            "MM-dd-yyyy",
            "MMM/dd/yyyy HH:mm:ss",
            "MMM/dd/yyyy"
        )
        // Order matters: the first pattern that parses wins. Month-first patterns come before
        // day-first ones, so "03/04/2024" becomes March 4. "13/04/2024" fails M/d/yyyy and falls
        // through to d/M/yyyy, giving April 13.
        for (p in patterns) {
            try {
                val fmt = java.time.format.DateTimeFormatter.ofPattern(p, java.util.Locale.ENGLISH)
                // Try capitalized month-variant first for month-based patterns
                if (p.contains("MMM")) {
                    try {
                        // Patterns with a time part must go through LocalDateTime, because
                        // LocalDate.parse rejects input with unparsed trailing text.
                        return if (p.contains("H")) {
                            java.time.LocalDateTime.parse(trimmedCap, fmt).toLocalDate()
                        } else {
                            java.time.LocalDate.parse(trimmedCap, fmt)
                        }
                    } catch (_: Exception) { /* fallback to raw */ }
                }
                // The raw string is tried even for MMM patterns, in case capitalising the first
                // character broke an otherwise valid value.
                return if (p.contains("H")) {
                    java.time.LocalDateTime.parse(trimmed, fmt).toLocalDate()
                } else {
                    java.time.LocalDate.parse(trimmed, fmt)
                }
            } catch (_: Exception) { /* try next */ }
        }
        // Fallbacks
        try { return java.time.LocalDate.parse(trimmed, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE) } catch (_: Exception) {}
        try { return java.time.LocalDateTime.parse(trimmed, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate() } catch (_: Exception) {}
        // Accepts a space as the date/time separator, e.g. "2024-03-04 10:00:00" is read as
        // "2024-03-04T10:00:00".
        try { return java.time.LocalDateTime.parse(trimmed.replace(' ', 'T'), java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate() } catch (_: Exception) {}
        // Unparseable input yields null rather than throwing, just as null or blank input does.
        return null
    }

    // OLT polling state
    val olts: StateFlow<List<Olt>> = _olts
    var isOltLoading by mutableStateOf(false)
    val oltLoadingMap: StateFlow<Map<String, Boolean>> = _oltLoadingMap
    val ponLoadingMap: StateFlow<Map<String, Map<Int, Boolean>>> = _ponLoadingMap
    val oltCpuMap: StateFlow<Map<String, String>> = _oltCpuMap
    val oltUptimeMap: StateFlow<Map<String, String>> = _oltUptimeMap
    val oltVendorMap: StateFlow<Map<String, String>> = _oltVendorMap
    val oltLastPolled: StateFlow<Map<String, Long>> = _oltLastPolled
    val ponLastPolled: StateFlow<Map<String, Map<Int, Long>>> = _ponLastPolled
    /**
     * The last saved search is restored at construction, so the OLT filter survives an app
     * restart.
     */
    private val _oltSearch = MutableStateFlow(prefs.getString("olt_search", "") ?: "")
    val oltSearch: StateFlow<String> = _oltSearch
    val oltErrorMap: StateFlow<Map<String, String>> = _oltErrorMap
    val oltIfDescrMap: StateFlow<Map<String, List<Pair<Int, String>>>> = _oltIfDescrMap
    val oltSnmpRaw: StateFlow<Map<String, List<Pair<String, String>>>> = _oltSnmpRaw
    val oltActionEvents: SharedFlow<String> = _oltActionEvents

    fun setOltSearch(q: String) {
        _oltSearch.value = q
        // apply() writes asynchronously. A failed write is ignored, so the in-memory search still
        // updates.
        try { prefs.edit().putString("olt_search", q).apply() } catch (_: Exception) {}
    }

    val savedRouters: StateFlow<List<RouterConfig>> = _savedRouters
    val activeRouterIndex: StateFlow<Int> = _activeRouterIndex
    /**
     * This is a one-shot flag. The UI is expected to call clearShowRouterDialogOnce after showing
     * the dialog, or it will show again on the next collection.
     */
    private val _showRouterDialogOnce = MutableStateFlow(false)
    val showRouterDialogOnce: StateFlow<Boolean> = _showRouterDialogOnce

    // UI control
    fun requestShowRouterDialogOnce() { _showRouterDialogOnce.value = true }
    fun clearShowRouterDialogOnce() { _showRouterDialogOnce.value = false }

    val hotspotServers: StateFlow<List<String>> = _hotspotServers
    val expiringSoonPpp: StateFlow<List<Pair<String, String>>> = _expiringSoonPpp
    val overduePpp: StateFlow<List<Pair<String, String>>> = _overduePpp
    val logs: StateFlow<List<LogEntry>> = _logs
    val acsDevices: StateFlow<List<AcsDeviceDetail>> = _acsDevices
}

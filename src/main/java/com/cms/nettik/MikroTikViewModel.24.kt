package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private var pollingJob: kotlinx.coroutines.Job? = null

    val client = MikroTikClient()

    private val _liveReportVersion = MutableStateFlow("")

    // {user, end_date} pairs for PPP users whose reservation ends within the next
    // 3 days (including today). Sorted by end date.
    private val _expiringSoonPpp = MutableStateFlow<List<Pair<String, String>>>(emptyList())

    // PPP users past their reservation end date (overdue)
    private val _overduePpp = MutableStateFlow<List<Pair<String, String>>>(emptyList())

    // Reads the scheduler entries and splits PPP users into expiring-soon and overdue lists.
    suspend fun fetchExpiringPppUsers() {
        val result = try {
            client.execute("/system/scheduler/print")
        } catch (_: Exception) { return }

        val expiring = mutableListOf<Pair<String, String>>()
        val overdue  = mutableListOf<Pair<String, String>>()

        try {
            val onevents: List<String> = (result as List<Map<String, String>>)
                .mapNotNull { it["on-event"] }

            val today = java.time.LocalDate.now()

            for (onevent in onevents) {
                val payload = PppUtils.parseSchedulerOnevent(onevent) ?: continue
                val user     = payload.name ?: continue
                val endDate  = payload.endDate.takeIf { it.isNotBlank() } ?: continue

                // MMM with the English locale expects a capitalised month such as "Jan", so the
                // first letter is uppercased before parsing. The ISO fallback uses the raw string.
                val normalizedEnd = endDate.replaceFirstChar { if (it.isLowerCase()) it.titlecase(java.util.Locale.ENGLISH) else it.toString() }
                val parsed = try {
                    java.time.LocalDate.parse(normalizedEnd, java.time.format.DateTimeFormatter.ofPattern("MMM/dd/yyyy", java.util.Locale.ENGLISH))
                } catch (_: Exception) {
                    try {
                        java.time.LocalDate.parse(endDate, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                    } catch (_: Exception) { null }
                }

                if (parsed != null) {
                    // This is a whole-day difference. With today Jan/01, an end of Jan/04 gives 3
                    // and is expiring, Dec/31 gives -1 and is overdue, and Jan/05 gives 4 and is
                    // dropped.
                    val daysUntil = java.time.temporal.ChronoUnit.DAYS.between(today, parsed).toInt()
                    if (daysUntil < 0) {
                        overdue.add(Pair(user, endDate))
                    } else if (daysUntil in 0..3) {
                        expiring.add(Pair(user, endDate))
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure here, such as the cast, leaves both published lists unchanged.
            return
        }

        try {
            val sortFmt = java.time.format.DateTimeFormatter.ofPattern("MMM/dd/yyyy", java.util.Locale.ENGLISH)
            // This sort re-parses the stored, un-normalised endDate with the MMM pattern. If any
            // entry fails to parse, such as an ISO date, the list is published unsorted.
            _expiringSoonPpp.value = expiring.sortedWith(compareBy { java.time.LocalDate.parse(it.second, sortFmt) })
        } catch (_: Exception) {
            try { _expiringSoonPpp.value = expiring } catch (_: Exception) { return }
        }

        try { _overduePpp.value = overdue } catch (_: Exception) { }
    }

    // Polls the router every 3 s while connected; slower data is refreshed every Nth tick.
    private fun startDataPolling() {
        // Cancelling first prevents two polling loops from running at once.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            var tick = 0
            while (isConnected) {
                try {
                    fetchDashboardStats()
                    fetchActiveUsers()

                    // Tick 0 matches every modulus, so the first pass fetches everything. At 3 s
                    // per tick, logs refresh every 12 s, profiles and pools every 30 s, and users
                    // every 60 s.
                    if (tick % 4 == 0) {
                        fetchLogs()

                        if (_liveReportVersion.value != "disabled") {
                            try { fetchLiveReport() } catch (_: Exception) {}
                        }
                    }

                    if (tick % 10 == 0) {
                        fetchProfiles()

                        fetchIpPools()
                    }

                    if (tick % 20 == 0) {
                        try { if (hotspotPollingEnabled) fetchHotspotUsers() } catch (_: Exception) {}
                        try { if (pppPollingEnabled) fetchPPPoEUsers() } catch (_: Exception) {}
                    }
                } catch (e: Exception) {
                    isConnected = false
                    setErrorMessage(e.message)
                    try { client.disconnect() } catch (_: Exception) {}
                    break
                }

                tick++
                kotlinx.coroutines.delay(3_000)
            }
        }
    }

}

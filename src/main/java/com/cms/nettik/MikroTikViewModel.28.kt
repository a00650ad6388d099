package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds one section of the MikroTikViewModel class. It covers fetching the router log,
// the live report, and the hotspot and PPPoE user lists, with their loading flags.
// Members used here but declared in other sections:
//   fun setHotspotLoading(loading: Boolean)
//   fun setPppLoading(loading: Boolean)
//   class LiveReportStats
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private var hotspotLoadedAt: Long? = null
    private var pppLoadedAt: Long? = null
    private val client = MikroTikClient()
    private val _hotspotUsers = MutableStateFlow<List<HotspotUser>>(emptyList())
    private val _pppoeUsers = MutableStateFlow<List<PPPoEUser>>(emptyList())
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    private val _liveReport = MutableStateFlow(LiveReportStats())
    private val _liveReportVersion = MutableStateFlow("v7")

    // Operations
    suspend fun fetchLogs() {
        val logsData = client.execute("/log/print") as List<Map<String, String>>
        // An empty result leaves the previous logs in place.
        if (logsData.isNotEmpty()) {
            // Only the last 15 entries are kept, in reverse order so the last one comes first.
            val recentLogs = logsData.takeLast(15).reversed()

            _logs.value = recentLogs.map { 
                LogEntry(
                    time = it["time"] ?: "",
                    topics = it["topics"] ?: "",
                    message = it["message"] ?: ""
                )
            }
        }
    }

    suspend fun fetchLiveReport() {
        try {
            val now = LocalDate.now()
            val year = now.year
            val day = now.dayOfMonth
            val month = now.monthValue
            val version = _liveReportVersion.value
            
            // The date is built in the form the script names use, such as "jan/05/2024" on v6 and
            // "2024-01-05" otherwise.
            val todayDate = if (version == "v6") {
                val d = if (day < 10) "0$day" else day.toString()
                val m = now.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH)).lowercase(Locale.ENGLISH)
                "$m/$d/$year"
            } else {
                val d = if (day < 10) "0$day" else day.toString()
                val m = month.toString().padStart(2, '0')
                "$year-$m-$d"
            }

            // Scripts are owned by a month key: "jan2024" on v6, "012024" otherwise
            val monthSuffix = if (version == "v6") {
                "${now.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH)).lowercase(Locale.ENGLISH)}$year"
            } else {
                "${month.toString().padStart(2, '0')}$year"
            }

            // If the query with a property list throws, it is retried without one. An error from
            // the retry ends the whole report update.
            val scriptResult = try {
                client.execute("/system/script/print", listOf("?owner=$monthSuffix", "=.proplist=name")) as List<Map<String, String>>
            } catch (e: Exception) {
                client.execute("/system/script/print", listOf("?owner=$monthSuffix")) as List<Map<String, String>>
            }
            
            var totalRHr = 0
            var tHr = 0.0
            var tBl = 0.0
            // This counts every script returned for the month key, including scripts skipped
            // below.
            var totalRBl = scriptResult.size

            for (scriptData in scriptResult) {
                val sVal = scriptData["name"] ?: continue
                // Script names hold fields separated by "-|-". Field 0 is the date and field 3 is
                // the amount.
                val splitSVal = sVal.split("-|-")
                val parsed = if (splitSVal.size > 1) splitSVal else sVal.split("-|-")
                if (parsed.isEmpty()) continue
                
                val sTanggal = parsed.getOrNull(0)?.trim() ?: ""
                
                // On v6 the dates are compared without regard to case, so "Jan/05/2024" matches
                // "jan/05/2024".
                val isMatchToday = if (version == "v6") {
                    sTanggal.lowercase(Locale.ENGLISH) == todayDate.lowercase(Locale.ENGLISH)
                } else {
                    sTanggal == todayDate
                }

                if (isMatchToday) {
                    // Dots and commas are removed as thousands separators, so "10.000" becomes
                    // 10000. An amount that cannot be parsed counts as 0.
                    val rHrStr = parsed.getOrNull(3)?.replace(".", "")?.replace(",", "") ?: "0"
                    tHr += rHrStr.toDoubleOrNull() ?: 0.0
                    totalRHr++
                }
                // The monthly total adds the amount of every named script, whatever its date.
                val rBlStr = parsed.getOrNull(3)?.replace(".", "")?.replace(",", "") ?: "0"
                tBl += rBlStr.toDoubleOrNull() ?: 0.0
            }

            _liveReport.value = LiveReportStats(totalRHr, totalRBl, tHr, tBl)
        } catch (e: Exception) {
            // Errors are ignored; the live report keeps its last value
        }
    }

    // 2. Manage Hotspot Users
    suspend fun fetchHotspotUsers() {
        setHotspotLoading(true)
        try {
            val rawList = client.execute("/ip/hotspot/user/print", listOf(
                "=.proplist=.id,name,profile,uptime,bytes-in,bytes-out,comment,disabled,server,mac-address"
            )) as List<Map<String, String>>
            
            _hotspotUsers.value = rawList.map { data ->
                val disabledStr = data["disabled"] ?: ""
                HotspotUser(
                    id = data[".id"] ?: "",
                    username = data["name"] ?: "",
                    profile = data["profile"] ?: "default",
                    password = data["password"] ?: "",
                    uptime = data["uptime"] ?: "",
                    bytesIn = data["bytes-in"] ?: "",
                    bytesOut = data["bytes-out"] ?: "",
                    comment = data["comment"] ?: "",
                    isDisabled = disabledStr.equals("true", ignoreCase = true) || disabledStr.equals("yes", ignoreCase = true),
                    server = data["server"] ?: "",
                    macAddress = data["mac-address"] ?: ""
                )
            }
            // The load time is set only after a successful load.
            hotspotLoadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // Errors are ignored; the list keeps its last value
        } finally {
            setHotspotLoading(false)
        }
    }

    /**
     * The match is a substring test that ignores case, so an empty comment selects every cached
     * user.
     */
    fun removeHotspotUsersByComment(comment: String): Job = viewModelScope.launch {
        val remaining = _hotspotUsers.value.toMutableList()
        val usersToRemove = remaining.filter { it.comment.contains(comment, ignoreCase = true) }
        for (user in usersToRemove) {
            try {
                // A failed removal is skipped so the remaining users are still tried.
                client.execute("/ip/hotspot/user/remove", listOf("=.id=${user.id}"))
            } catch (e: Exception) {}
        }
        // The list is reloaded afterwards, so it shows what the router actually kept.
        fetchHotspotUsers()
    }

    // 3. Manage PPPoE Users
    suspend fun fetchPPPoEUsers() {
        setPppLoading(true)
        try {
            val rawList = client.execute("/ppp/secret/print", listOf(
                "=.proplist=.id,name,service,profile,remote-address,comment,disabled"
            )) as? List<Map<String, String>> ?: return
            
            _pppoeUsers.value = rawList.map { data ->
                val disabledStr = data["disabled"] ?: ""
                PPPoEUser(
                    id = data[".id"] ?: "",
                    name = data["name"] ?: "",
                    service = data["service"] ?: "",
                    profile = data["profile"] ?: "default",
                    password = data["password"] ?: "",
                    remoteAddress = data["remote-address"] ?: "",
                    comment = data["comment"] ?: "",
                    isDisabled = disabledStr.equals("true", ignoreCase = true) || disabledStr.equals("yes", ignoreCase = true)
                )
            }
            pppLoadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // Errors are ignored; the list keeps its last value
        } finally {
            setPppLoading(false)
        }
    }

}

package com.cms.nettik

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.cms.nettik.db.AppDatabase
import com.cms.nettik.db.PppPaymentSummary
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Screen state lives in this AndroidViewModel so it survives configuration changes. Flags are
 * private Compose snapshot state. Data is exposed only as read-only StateFlow or SharedFlow views
 * of private mutable flows, so only this class can write them.
 */
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private val client   = MikroTikClient()
    private val prefs: SharedPreferences

    private var isConnected         by mutableStateOf(false)
    private var isConnecting        by mutableStateOf(false)
    private var acsEnabled      by mutableStateOf(false)
    private var isLoading   by mutableStateOf(false)
    private var isRefreshing        by mutableStateOf(false)
    private var isHotspotLoading    by mutableStateOf(false)
    private var isGeneratingHotspot     by mutableStateOf(false)
    /**
     * Progress and total both start at 0, so a ratio computed before a run begins is 0/0 and must
     * be guarded. For example, 25 of 100 gives 25%.
     */
    private val _hotspotGenerateProgress = kotlinx.coroutines.flow.MutableStateFlow(0)
    val hotspotGenerateProgress: kotlinx.coroutines.flow.StateFlow<Int> = _hotspotGenerateProgress
    private val _hotspotGenerateTotal    = kotlinx.coroutines.flow.MutableStateFlow(0)
    val hotspotGenerateTotal: kotlinx.coroutines.flow.StateFlow<Int> = _hotspotGenerateTotal
    /**
     * This is a one-shot event, not state. There is no replay, so a collector that subscribes
     * later never sees a past message. The single extra buffer slot lets tryEmit succeed without
     * suspending while a collector is behind. An emission made while nobody is collecting is
     * dropped.
     */
    private val _hotspotGenerateComplete    = kotlinx.coroutines.flow.MutableSharedFlow<String>(extraBufferCapacity = 1)
    val hotspotGenerateComplete: kotlinx.coroutines.flow.SharedFlow<String> = _hotspotGenerateComplete
    private var isDeletingHotspot       by mutableStateOf(false)
    private val _hotspotDeleteProgress      = kotlinx.coroutines.flow.MutableStateFlow(0)
    val hotspotDeleteProgress: kotlinx.coroutines.flow.StateFlow<Int> = _hotspotDeleteProgress
    private val _hotspotDeleteTotal    = kotlinx.coroutines.flow.MutableStateFlow(0)
    val hotspotDeleteTotal: kotlinx.coroutines.flow.StateFlow<Int> = _hotspotDeleteTotal

    // ── Hotspot cookies ───────────────────────────────────────────────────────
    private val _hotspotCookies     = kotlinx.coroutines.flow.MutableStateFlow<List<HotspotCookie>>(emptyList())
    val hotspotCookies: kotlinx.coroutines.flow.StateFlow<List<HotspotCookie>> = _hotspotCookies

    // Fired when hotspot bulk-delete finishes
    private val _hotspotDeleteComplete      = kotlinx.coroutines.flow.MutableSharedFlow<String>(extraBufferCapacity = 1)
    val hotspotDeleteComplete: kotlinx.coroutines.flow.SharedFlow<String> = _hotspotDeleteComplete
    private val _scheduleCreateComplete     = kotlinx.coroutines.flow.MutableSharedFlow<String>(extraBufferCapacity = 1)
    val scheduleCreateComplete: kotlinx.coroutines.flow.SharedFlow<String> = _scheduleCreateComplete

    private var isPppLoading        by mutableStateOf(false)
    private var isPppReportLoading      by mutableStateOf(false)
    private var hotspotPollingEnabled   by mutableStateOf(false)
    private var pppPollingEnabled   by mutableStateOf(false)
    private var pollingJob: Job? = null

    private var errorMessage        by mutableStateOf<String?>(null)
    /**
     * This property has no initializer, so it must be assigned exactly once in an init block
     * before use. The same rule applies to prefs and the other TTL values.
     */
    private val LIST_TTL_MS: Long
    /**
     * This starts as null, separately for each list, so the time stamps for hotspot, PPP and
     * expiring-PPP data are tracked independently.
     */
    private var hotspotLoadedAt: Long?  = null
    private var pppLoadedAt: Long?  = null
    private var expiringPppLoadedAt: Long? = null

    // App-level login state
    private var isAppLoggedIn       by mutableStateOf(false)

    private var showOltShortcut by mutableStateOf(false)

    // ── Data state ────────────────────────────────────────────────────────────
    private val _dashboardStats = MutableStateFlow<DashboardStats?>(null)
    val dashboardStats: StateFlow<DashboardStats?> = _dashboardStats
    private val _hotspotUsers   = MutableStateFlow<List<HotspotUser>>(emptyList())
    val hotspotUsers: StateFlow<List<HotspotUser>> = _hotspotUsers
    private val _activeUsers    = MutableStateFlow<List<ActiveUser>>(emptyList())
    val activeUsers: StateFlow<List<ActiveUser>> = _activeUsers
    private val _pppoeUsers     = MutableStateFlow<List<PPPoEUser>>(emptyList())
    val pppoeUsers: StateFlow<List<PPPoEUser>> = _pppoeUsers
    private val _hotspotProfiles= MutableStateFlow<List<MikroTikProfile>>(emptyList())
    val hotspotProfiles: StateFlow<List<MikroTikProfile>> = _hotspotProfiles
    private val _pppoeProfiles  = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    val pppoeProfiles: StateFlow<List<MikroTikProfile>> = _pppoeProfiles
    private val _ipPools        = MutableStateFlow<List<String>>(emptyList())
    val ipPools: StateFlow<List<String>> = _ipPools
    private val _parentQueues   = MutableStateFlow<List<String>>(emptyList())
    val parentQueues: StateFlow<List<String>> = _parentQueues

    internal val snmpClient: SnmpClient = SnmpClient()

    // ── Room Database ─────────────────────────────────────────────────────────
    private val db: AppDatabase = AppDatabase.getInstance(application)

    // ── PPPoE Payment Report ───────────────────────────────────────────────────
    private val _pppReportUnpaid        = MutableStateFlow<List<PPPoEUser>>(emptyList())
    val pppReportUnpaid: StateFlow<List<PPPoEUser>> = _pppReportUnpaid
    private val _pppReportPaid          = MutableStateFlow<List<PppPaymentSummary>>(emptyList())
    val pppReportPaid: StateFlow<List<PppPaymentSummary>> = _pppReportPaid
    private val _pppReportTotal         = MutableStateFlow(0)
    val pppReportTotal: StateFlow<Int> = _pppReportTotal
    private val _pppReportPriceMap      = MutableStateFlow<Map<String, Double>>(emptyMap())
    val pppReportPriceMap: StateFlow<Map<String, Double>> = _pppReportPriceMap
    // Totals for paid and unpaid accounts
    private val _pppReportPaidTotal     = MutableStateFlow(0.0)
    val pppReportPaidTotal: StateFlow<Double> = _pppReportPaidTotal
    private val _pppReportUnpaidTotal   = MutableStateFlow(0.0)
    val pppReportUnpaidTotal: StateFlow<Double> = _pppReportUnpaidTotal

    // ── Scheduler cache ────────────────────────────────────────────────────────
    private val schedulerCache: MutableMap<String, Pair<Long, PppUtils.SchedulerInfo>> = mutableStateMapOf()
    private val SCHED_CACHE_TTL_MS: Long

    // ── SNMP / OLT ────────────────────────────────────────────────────────────
    private val _olts          = MutableStateFlow<List<Olt>>(emptyList())
    val olts: StateFlow<List<Olt>> = _olts
    private var oltLoadedAt: Long? = null

    // ── Per-OLT loading states ────────────────────────────────────────────────
    private var isOltLoading   by mutableStateOf(false)
    private val _oltLoadingMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val oltLoadingMap: StateFlow<Map<String, Boolean>> = _oltLoadingMap
    /**
     * StateFlow emits only when the new value is not equal to the old one. Updates to these nested
     * maps must therefore build a new map rather than mutate and re-set the same instance.
     */
    private val _ponLoadingMap = MutableStateFlow<Map<String, Map<Int, Boolean>>>(emptyMap())
    val ponLoadingMap: StateFlow<Map<String, Map<Int, Boolean>>> = _ponLoadingMap

    private val _oltCpuMap     = MutableStateFlow<Map<String, String>>(emptyMap())
    val oltCpuMap: StateFlow<Map<String, String>>       = _oltCpuMap

    private val _oltUptimeMap  = MutableStateFlow<Map<String, String>>(emptyMap())
    val oltUptimeMap: StateFlow<Map<String, String>>    = _oltUptimeMap

    private val _oltVendorMap    = MutableStateFlow<Map<String, String>>(emptyMap())
    val oltVendorMap: StateFlow<Map<String, String>>     = _oltVendorMap

    private val _oltLastPolled   = MutableStateFlow<Map<String, Long>>(emptyMap())
    val oltLastPolled: StateFlow<Map<String, Long>> = _oltLastPolled
    private val _ponLastPolled   = MutableStateFlow<Map<String, Map<Int, Long>>>(emptyMap())
    val ponLastPolled: StateFlow<Map<String, Map<Int, Long>>> = _ponLastPolled
    private val PON_TTL_MS: Long

    private val _oltSearch   = MutableStateFlow("")
    val oltSearch: StateFlow<String> = _oltSearch

    private val _oltErrorMap     = MutableStateFlow<Map<String, String>>(emptyMap())
    val oltErrorMap: StateFlow<Map<String, String>> = _oltErrorMap
    private val _oltIfDescrMap   = MutableStateFlow<Map<String, List<Pair<Int, String>>>>(emptyMap())
    val oltIfDescrMap: StateFlow<Map<String, List<Pair<Int, String>>>> = _oltIfDescrMap

    // ── SNMP diagnostics ─────────────────────────────────────────────────────
    private val _oltSnmpRaw       = MutableStateFlow<Map<String, List<Pair<String, String>>>>(emptyMap())
    val oltSnmpRaw: StateFlow<Map<String, List<Pair<String, String>>>> = _oltSnmpRaw

    // ── SNMP action feedback messages ─────────────────────────────────────────
    private val _oltActionEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val oltActionEvents: SharedFlow<String> = _oltActionEvents

    // ── Multi-router config ──────────────────────────────────────────────────
    private val _savedRouters         = MutableStateFlow<List<RouterConfig>>(emptyList())
    val savedRouters: StateFlow<List<RouterConfig>> = _savedRouters
    /**
     * Index 0 is the starting value even while savedRouters is empty, so readers must check bounds
     * before indexing the list.
     */
    private val _activeRouterIndex    = MutableStateFlow(0)
    val activeRouterIndex: StateFlow<Int> = _activeRouterIndex
    /**
     * Unlike the SharedFlow events, this is a StateFlow and keeps reporting true to every new
     * collector until it is set back to false.
     */
    private val _showRouterDialogOnce = MutableStateFlow(false)
    val showRouterDialogOnce: StateFlow<Boolean> = _showRouterDialogOnce

    // Hotspot server names
    private val _hotspotServers = MutableStateFlow<List<String>>(emptyList())
    val  hotspotServers: StateFlow<List<String>> = _hotspotServers

    private val _expiringSoonPpp       = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val expiringSoonPpp: StateFlow<List<Pair<String, String>>> = _expiringSoonPpp
    private val _overduePpp            = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val overduePpp: StateFlow<List<Pair<String, String>>> = _overduePpp
    // ── Logs state ───────────────────────────────────────────────────────────
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs

    // ── ACS (TR-069) state ────────────────────────────────────────────────────
    private var acsLoadedAt: Long? = null
    private val ACS_LIST_TTL_MS: Long
    private val _acsDevices        = MutableStateFlow<List<AcsDeviceDetail>>(emptyList())
    val acsDevices: StateFlow<List<AcsDeviceDetail>> = _acsDevices
    private val _deviceJsonMap     = MutableStateFlow<Map<String, String>>(emptyMap())
    val deviceJsonMap: StateFlow<Map<String, String>> = _deviceJsonMap

    // Per-device polling job registry: deviceId → active polling Job
    private val devicePollingJobs: MutableMap<String, Job> = HashMap()

    // ── ACS WebSocket ─────────────────────────────────────────────────────────
    private var wsConnected  by mutableStateOf(false)
    private var wsConnecting by mutableStateOf(false)
    private var wsSocket: WebSocket? = null
    private var wsClient: OkHttpClient? = null

    // ── Live Report state ─────────────────────────────────────────────────────
    private val _liveReport        = MutableStateFlow<LiveReportStats?>(null)
    val liveReportStats: StateFlow<LiveReportStats?> = _liveReport
    private val _liveReportVersion = MutableStateFlow("")
    val liveReportVersion: StateFlow<String> = _liveReportVersion

    private val _reconnectEvent    = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val reconnectEvent: SharedFlow<String> = _reconnectEvent
    private val _wanAutoFillEvent  = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val wanAutoFillEvent: SharedFlow<String> = _wanAutoFillEvent

    private val _snmpProgress      = MutableStateFlow<Map<String, SnmpProgress>>(emptyMap())
    val snmpProgress: StateFlow<Map<String, SnmpProgress>> = _snmpProgress

    private val _selectedInterface = MutableStateFlow("")
    val selectedInterface: StateFlow<String> = _selectedInterface

    /**
     * These are plain maps, not snapshot state, so changing them does not on its own trigger
     * recomposition. They are also public and mutable, so any caller can change them.
     */
    val trafficHistory: MutableMap<String, MutableList<Float>> = mutableMapOf()
    val trafficHistoryTx: MutableMap<String, MutableList<Float>> = mutableMapOf()
    /** Last seen RX/TX byte counters per interface, used to compute deltas between samples */
    private val lastRxBytes: MutableMap<String, Long> = mutableMapOf()
    /**
     * This is the transmit-side counterpart of lastRxBytes. For example, a stored 10,000 followed
     * by a new reading of 12,500 gives a delta of 2,500 bytes for that interval.
     */
    private val lastTxBytes: MutableMap<String, Long> = mutableMapOf()

}

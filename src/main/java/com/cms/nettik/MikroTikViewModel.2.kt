package com.cms.nettik

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cms.nettik.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the app's screen state: simple flags as Compose state, lists and maps as StateFlows
 * exposed read-only. It extends AndroidViewModel because it needs the application for preferences,
 * assets and the Room database.
 */
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private preferences file holding the persisted flags, search text, interface choice and
     * report version.
     */
    private val prefs: SharedPreferences =
        application.getSharedPreferences("nettik_prefs", android.content.Context.MODE_PRIVATE)

    var isConnected by mutableStateOf(false)
    var isConnecting by mutableStateOf(false)
    /**
     * Read once from "acs_enabled" at construction, default false; only this class can change it.
     */
    var acsEnabled by mutableStateOf(prefs.getBoolean("acs_enabled", false))
    private set
    var isLoading by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    var isHotspotLoading by mutableStateOf(false)
    var isGeneratingHotspot by mutableStateOf(false)
    /**
     * Progress and total both start at 0, so any ratio built from them must guard against a zero
     * total.
     */
    private val _hotspotGenerateProgress = MutableStateFlow(0)
    val hotspotGenerateProgress: StateFlow<Int> = _hotspotGenerateProgress.asStateFlow()
    private val _hotspotGenerateTotal = MutableStateFlow(0)
    val hotspotGenerateTotal: StateFlow<Int> = _hotspotGenerateTotal.asStateFlow()
    /**
     * One-shot result event with no replay: a value emitted while nothing collects is dropped, and
     * the single extra slot lets one event wait while a collector is busy.
     */
    private val _hotspotGenerateComplete = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val hotspotGenerateComplete = _hotspotGenerateComplete.asSharedFlow()
    var isDeletingHotspot by mutableStateOf(false)
    /**
     * Same zero-total rule as the generate counters.
     */
    private val _hotspotDeleteProgress = MutableStateFlow(0)
    val hotspotDeleteProgress: StateFlow<Int> = _hotspotDeleteProgress.asStateFlow()
    private val _hotspotDeleteTotal = MutableStateFlow(0)
    val hotspotDeleteTotal: StateFlow<Int> = _hotspotDeleteTotal.asStateFlow()
    private val _hotspotCookies = MutableStateFlow<List<HotspotCookie>>(emptyList())
    val hotspotCookies = _hotspotCookies.asStateFlow()
    private val _hotspotDeleteComplete = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val hotspotDeleteComplete = _hotspotDeleteComplete.asSharedFlow()
    private val _scheduleCreateComplete = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val scheduleCreateComplete = _scheduleCreateComplete.asSharedFlow()
    var isPppLoading by mutableStateOf(false)
    var isPppReportLoading by mutableStateOf(false)
    var hotspotPollingEnabled by mutableStateOf(false)
    var pppPollingEnabled by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)

    // TTL untuk memaksa reload session list
    private val LIST_TTL_MS = 30_000L

    // AUTH & NAVIGATION
    var isAppLoggedIn by mutableStateOf(false)
    /**
     * Defaults to true when "show_olt" has never been stored.
     */
    var showOltShortcut by mutableStateOf(prefs.getBoolean("show_olt", true))

    // DATA STATES
    private val _dashboardStats = MutableStateFlow(DashboardStats())
    /**
     * Read-only view; all writes go through _dashboardStats.
     */
    val dashboardStats = _dashboardStats.asStateFlow()

    private val _hotspotUsers = MutableStateFlow<List<HotspotUser>>(emptyList())
    val hotspotUsers = _hotspotUsers.asStateFlow()


    private val _activeUsers    = MutableStateFlow<List<ActiveUser>>(emptyList())
    val activeUsers             = _activeUsers.asStateFlow()

    private val _pppoeUsers    = MutableStateFlow<List<PPPoEUser>>(emptyList())
    val pppoeUsers             = _pppoeUsers.asStateFlow()

    private val _hotspotProfiles = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    val hotspotProfiles = _hotspotProfiles.asStateFlow()

    private val _pppoeProfiles = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    val pppoeProfiles = _pppoeProfiles.asStateFlow()

    private val _ipPools = MutableStateFlow<List<String>>(emptyList())
    val ipPools = _ipPools.asStateFlow()

    private val _parentQueues = MutableStateFlow<List<String>>(emptyList())
    val parentQueues = _parentQueues.asStateFlow()

    // Shared SNMP client
    val snmpClient = SnmpClient()

    // Room Database
    val db: AppDatabase = AppDatabase.getInstance(application)

    // ================================================================
    // PPPoE REPORT STATES
    // ================================================================
    private val _pppReportUnpaid          = MutableStateFlow<List<PPPoEUser>>(emptyList())
    val pppReportUnpaid                   = _pppReportUnpaid.asStateFlow()

    private val _pppReportPaid            = MutableStateFlow<List<PppPaymentSummary>>(emptyList())
    val pppReportPaid                     = _pppReportPaid.asStateFlow()

    private val _pppReportTotal           = MutableStateFlow(0)
    val pppReportTotal                    = _pppReportTotal.asStateFlow()

    /**
     * Maps a String key to a Double price for the PPPoE report.
     */
    private val _pppReportPriceMap        = MutableStateFlow<Map<String, Double>>(emptyMap())
    val pppReportPriceMap                 = _pppReportPriceMap.asStateFlow()
    private val _pppReportPaidTotal       = MutableStateFlow(0.0)
    val pppReportPaidTotal                = _pppReportPaidTotal.asStateFlow()
    private val _pppReportUnpaidTotal     = MutableStateFlow(0.0)
    val pppReportUnpaidTotal              = _pppReportUnpaidTotal.asStateFlow()

    /**
     * Each entry pairs a Long with the cached scheduler info; the map is keyed by String.
     */
    private val schedulerCache = mutableMapOf<String, Pair<Long, PppUtils.SchedulerInfo>>()
    private val SCHED_CACHE_TTL_MS = 60_000L  // 60 detik

    // ================================================================
    // OLT STATES
    // ================================================================
    private val _olts = MutableStateFlow<List<Olt>>(emptyList())
    val olts = _olts.asStateFlow()

    var isOltLoading by mutableStateOf(false)

    // Loading state untuk "Get Devices" di level OLT
    private val _oltLoadingMap = MutableStateFlow<Map<String, Boolean>>(emptyMap()) // key: oltId
    /**
     * Read-only view kept private; only this class reads it.
     */
    private val oltLoadingMap = _oltLoadingMap.asStateFlow()

    // Loading state untuk polling per-PON
    private val _ponLoadingMap = MutableStateFlow<Map<String, Map<Int, Boolean>>>(emptyMap()) // key: oltId, inner: ponIndex
    private val ponLoadingMap = _ponLoadingMap.asStateFlow()

    // CPU usage per OLT
    private val _oltCpuMap = MutableStateFlow<Map<String, String>>(emptyMap()) // key: oltId
    private val oltCpuMap = _oltCpuMap.asStateFlow()

    // Uptime sistem per OLT
    internal val _oltUptimeMap = MutableStateFlow<Map<String, String>>(emptyMap()) // key: oltId
    /**
     * The writable flow is internal while this read-only view stays private.
     */
    private val oltUptimeMap = _oltUptimeMap.asStateFlow()

    // SNMP Vendor per OLT
    private val _oltVendorMap = MutableStateFlow<Map<String, String>>(emptyMap()) // key: oltId
    private val oltVendorMap = _oltVendorMap.asStateFlow()

    // Last-polled timestamps
    private val _oltLastPolled  = MutableStateFlow<Map<String, Long>>(emptyMap())
    val oltLastPolled           = _oltLastPolled.asStateFlow()
    private val _ponLastPolled  = MutableStateFlow<Map<String, Long>>(emptyMap())
    val ponLastPolled           = _ponLastPolled.asStateFlow()
    private val PON_TTL_MS      = 30_000L

    // OLT list search filter (persisted)
    private val _oltSearch = MutableStateFlow(prefs.getString("olt_search", "") ?: "")
    /**
     * Starts from the stored "olt_search" value, falling back to an empty filter when none is
     * stored.
     */
    val oltSearch          = _oltSearch.asStateFlow()

    // Error message per OLT
    private val _oltErrorMap     = MutableStateFlow<Map<String, String>>(emptyMap())
    val oltErrorMap              = _oltErrorMap.asStateFlow()

    // SNMP ifDescr per OLT per PON index
    private val _oltIfDescrMap = MutableStateFlow<Map<String, Map<Int, String>>>(emptyMap())
    val oltIfDescrMap          = _oltIfDescrMap.asStateFlow()

    // Raw SNMP dump per OLT
    private val _oltSnmpRaw = MutableStateFlow<Map<String, String>>(emptyMap())
    val oltSnmpRaw           = _oltSnmpRaw.asStateFlow()

    // Events untuk aksi OLT
    private val _oltActionEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val oltActionEvents          = _oltActionEvents.asSharedFlow()

    // ================================================================
    // MULTI-ROUTER STATE
    // ================================================================
    // Saved routers
    private val _savedRouters    = MutableStateFlow<List<String>>(emptyList())
    val savedRouters             = _savedRouters.asStateFlow()

    // Index router yang sedang dipilih
    private val _activeRouterIndex = MutableStateFlow(0)
    val activeRouterIndex          = _activeRouterIndex.asStateFlow()

    // Flag one-shot
    private val _showRouterDialogOnce = MutableStateFlow(false)
    val showRouterDialogOnce          = _showRouterDialogOnce.asStateFlow()

    private val _hotspotServers = MutableStateFlow<List<String>>(emptyList())
    val hotspotServers = _hotspotServers.asStateFlow()

    // PPPoE users dengan expiry dekat
    private val _expiringSoonPpp = MutableStateFlow<List<PPPoEUser>>(emptyList())
    val expiringSoonPpp           = _expiringSoonPpp.asStateFlow()

    // PPPoE users yang sudah jatuh tempo (expired)
    private val _overduePpp = MutableStateFlow<List<PPPoEUser>>(emptyList())
    val overduePpp          = _overduePpp.asStateFlow()

    // ================================================================
    // LOGS
    // ================================================================
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs = _logs.asStateFlow()

    // ================================================================
    // ACS
    // ================================================================
    private val ACS_LIST_TTL_MS = 120_000L  // 2 menit

    private val _acsDevices = MutableStateFlow<List<AcsDevice>>(emptyList())
    val acsDevices = _acsDevices.asStateFlow()

    private val _deviceJsonMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val deviceJsonMap = _deviceJsonMap.asStateFlow()

    // ================================================================
    // WEBSOCKET LIVE REPORT
    // ================================================================
    var wsConnected     by mutableStateOf(false)
    var wsConnecting    by mutableStateOf(false)

    private val _liveReport = MutableStateFlow(LiveReportStats())
    val liveReportStats = _liveReport.asStateFlow()

    /**
     * "v7" is the default until a valid stored choice replaces it in init.
     */
    private val _liveReportVersion = MutableStateFlow("v7")
    val liveReportVersion = _liveReportVersion.asStateFlow()

    /**
     * Carries no data; only the fact that a reconnect was requested matters.
     */
    private val _reconnectEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val reconnectEvent = _reconnectEvent.asSharedFlow()

    /**
     * Signal-only event; collectors react to its arrival.
     */
    private val _wanAutoFillEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val wanAutoFillEvent = _wanAutoFillEvent.asSharedFlow()

    private val _snmpProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val snmpProgress = _snmpProgress.asStateFlow()

    // Pilihan interface — persisted di SharedPreferences
    private val _selectedInterface = MutableStateFlow<String?>(null)
    val selectedInterface = _selectedInterface.asStateFlow()

    // Per-interface traffic history
    val trafficHistory = mutableMapOf<String, MutableList<Float>>()
    /**
     * Plain maps, not snapshot state, so writes here never trigger recomposition on their own.
     */
    val trafficHistoryTx = mutableMapOf<String, MutableList<Float>>()
    val lastRxBytes = mutableMapOf<String, Long>()
    val lastTxBytes = mutableMapOf<String, Long>()

    init {
        val savedApi = prefs.getString("dnsname_hotspot", "") ?: ""

        // Load live report version dari prefs
        val savedVersion = prefs.getString("live_report_version", "v7") ?: "v7"
        // Only the three known values are accepted, so a stale or mistyped stored value leaves the
        // default "v7" in place instead of reaching the live report.
        if (savedVersion == "v6" || savedVersion == "v7" || savedVersion == "disabled") _liveReportVersion.value = savedVersion

        // Restore pilihan interface terakhir
        prefs.getString("selected_interface", null)?.takeIf { it.isNotBlank() }?.let { _selectedInterface.value = it }

        // Load saved routers
        loadSavedRouters()

        // Load SNMP vendor profiles
        try {
            // assets.open throws when the file is absent; the catch below turns that into "no
            // vendor profiles loaded".
            val profilesJson = getApplication<Application>().assets.open("vendor_profiles.json")
                .bufferedReader().use { it.readText() }
            // A blank asset is skipped so the parser never sees empty input.
            if (profilesJson.isNotBlank()) {
                snmpClient.loadVendorProfilesFromJson(profilesJson)
            }
        } catch (e: Exception) { }

        // Hapus api_base dari prefs
        try { prefs.edit().remove("api_base").apply() } catch (_: Exception) {}

        // ── Pre-load OLT dari Room DB ──────────────────
        viewModelScope.launch {
            // A failed database read is swallowed, so the OLT list simply stays as it was and
            // construction never fails on it.
            try {
                // The Room query runs on the IO dispatcher because the launched coroutine itself
                // runs on the main thread.
                val cachedOlts = withContext(Dispatchers.IO) {
                    db.oltDao().getAllWithPons()
                }
                // An empty table leaves _olts untouched rather than overwriting it with an empty
                // list.
                if (cachedOlts.isNotEmpty()) {
                    val domainOlts = cachedOlts.map { oltWithPons ->
                        Olt(
                            id = oltWithPons.olt.id,
                            host = oltWithPons.olt.host,
                            community = oltWithPons.olt.community,
                            port = oltWithPons.olt.port,
                            label = oltWithPons.olt.label,
                            pons = oltWithPons.pons.map { ponWithOnus ->
                                Pon(
                                    index = ponWithOnus.pon.index,
                                    rawIndex = ponWithOnus.pon.rawIndex,
                                    name = ponWithOnus.pon.name,
                                    onus = ponWithOnus.onus.map { onuEntity ->
                                        Onu(
                                            id = onuEntity.id,
                                            serial = onuEntity.serial,
                                            mac = onuEntity.mac,
                                            model = onuEntity.model,
                                            status = onuEntity.status,
                                            rxPower = onuEntity.rxPower,
                                            txPower = onuEntity.txPower,
                                            onuIndex = onuEntity.onuIndex,
                                            vendor = onuEntity.vendor,
                                            // parameter ke-10 juga diisi model
                                            onuEntity.model,
                                            uptime = onuEntity.uptime
                                        )
                                    },
                                    total = ponWithOnus.pon.total,
                                    online = ponWithOnus.pon.online,
                                    offline = ponWithOnus.pon.offline
                                )
                            }
                        )
                    }
                    // The cached list is published before any PON loading starts, so the screen
                    // shows the stored OLTs at once and later polling refines them.
                    _olts.value = domainOlts
                    // Trigger background loading untuk setiap OLT
                    domainOlts.forEach { olt ->
                        ensurePonsLoaded(olt.id, false)
                    }
                }
            } catch (e: Exception) {
                // Ignore error loading from DB
            }
        }
    }

}

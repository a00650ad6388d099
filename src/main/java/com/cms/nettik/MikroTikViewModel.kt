/*
 * Backs the app's screens with one Android view model that talks to three kinds of equipment: a
 * RouterOS router through MikroTikClient.execute command paths, OLTs through SnmpClient with a
 * Room cache, and a TR-069 ACS over HTTP plus an optional OkHttp WebSocket. Public methods launch
 * work in viewModelScope, call the router, OLT or ACS, and publish the mapped results into private
 * MutableStateFlows or Compose state that the UI reads through read-only views. The router session
 * is shared state: connectToRouter must succeed before the 3-second polling loop runs, and that
 * loop stops once isConnected turns false. Routers, ACS settings, OLTs and options live in one
 * SharedPreferences file that is reread on each call. Each PPP customer's end date and price are
 * kept in a router scheduler script and read back for the expiry lists and monthly reports.
 */
package com.cms.nettik

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.cms.nettik.db.AppDatabase
import com.cms.nettik.db.PppPaymentEntity
import com.cms.nettik.db.PppPaymentSummary
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the app's screen state: simple flags as Compose state, lists and maps as StateFlows
 * exposed read-only. It extends AndroidViewModel because it needs the application for preferences,
 * assets and the Room database.
 * Screen state lives in this AndroidViewModel so it survives configuration changes.
 */
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    // Client instance used to talk to the MikroTik device
    internal val client = MikroTikClient()
    /**
     * Holds the one data-polling loop. startDataPolling and connectToRouter cancel it before
     * starting another, and enableHotspotPolling or enablePppPolling start a loop only when this
     * is null or no longer active.
     */
    private var pollingJob: Job? = null
    /**
     * Times in ms since epoch of the last successful hotspot, PPP, expiring-PPP and OLT list
     * loads. The ensure*Loaded methods skip a fetch while now minus this value is under their TTL;
     * null means never loaded, so the first call always fetches.
     */
    private var hotspotLoadedAt: Long?  = null
    private var pppLoadedAt: Long?  = null
    private var expiringPppLoadedAt: Long? = null
    private var oltLoadedAt: Long? = null
    // Per-OLT, per-PON time of the last successful ONU poll, ms since epoch
    private val _ponLastPolled   = MutableStateFlow<Map<String, Map<Int, Long>>>(emptyMap())
    /**
     * fetchOnusForPon compares the inner per-PON time with PON_TTL_MS (30 s) to skip recent polls
     * when force is false.
     */
    val ponLastPolled: StateFlow<Map<String, Map<Int, Long>>> = _ponLastPolled
    // Interface list (ifDescr) per OLT: map oltId -> list of (index, descr)
    private val _oltIfDescrMap   = MutableStateFlow<Map<String, List<Pair<Int, String>>>>(emptyMap())
    /**
     * Filled by fetchIfDescrForOlt with the IF-MIB ifDescr walk, one (ifIndex, description) pair
     * per interface sorted by index; a failed walk keeps the previous list and records the error
     * in oltErrorMap instead.
     */
    val oltIfDescrMap: StateFlow<Map<String, List<Pair<Int, String>>>> = _oltIfDescrMap
    // ── SNMP diagnostics ─────────────────────────────────────────────────────
    // Raw SNMP walks per OLT: oltId -> list of (oid, value) pairs
    private val _oltSnmpRaw       = MutableStateFlow<Map<String, List<Pair<String, String>>>>(emptyMap())
    /**
     * Written by fetchSnmpWalksForOlt with every row from all walked roots in root order; when the
     * walk block throws, the OLT's entry becomes a single ("error", message) pair.
     */
    val oltSnmpRaw: StateFlow<Map<String, List<Pair<String, String>>>> = _oltSnmpRaw
    // ── Multi-router config ──────────────────────────────────────────────────
    // Saved routers
    private val _savedRouters         = MutableStateFlow<List<RouterConfig>>(emptyList())
    /**
     * Loaded once in init by loadSavedRouters and rewritten through saveRouterList after every
     * add, update or removal; activeRouterIndex points into this list, and getSavedRouterConfig
     * falls back to the legacy single-router keys when that index has no entry.
     */
    val savedRouters: StateFlow<List<RouterConfig>> = _savedRouters
    // {user, end_date} pairs for PPP users whose reservation ends within the next
    // 3 days (including today). Sorted by end date.
    private val _expiringSoonPpp       = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    /**
     * Filled by fetchExpiringPppUsers from scheduler payloads. The sort by end date only succeeds
     * when every end date reads as MMM/dd/yyyy; if one does not, the list is published in
     * scheduler order.
     */
    val expiringSoonPpp: StateFlow<List<Pair<String, String>>> = _expiringSoonPpp
    // PPP users past their reservation end date (overdue)
    private val _overduePpp            = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    /**
     * Published in the order the scheduler entries came back, with the end date text exactly as
     * the payload held it; a negative day count, an end date before today, puts a user here.
     */
    val overduePpp: StateFlow<List<Pair<String, String>>> = _overduePpp
    // ── Logs state ───────────────────────────────────────────────────────────
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    /**
     * Holds at most 15 entries, the last rows of /log/print reversed; an empty reply from the
     * router keeps the previous list rather than clearing it.
     */
    val logs: StateFlow<List<LogEntry>> = _logs
    // ── ACS (TR-069) state ────────────────────────────────────────────────────
    private var acsLoadedAt: Long? = null
    /**
     * Set only after fetchAcsDevicesDetailed succeeds; getAcsDevicesCached serves _acsDevices
     * without a request while less than ACS_LIST_TTL_MS (2 minutes) has passed since then, unless
     * forced.
     */
    private val _acsDevices        = MutableStateFlow<List<AcsDeviceDetail>>(emptyList())
    /**
     * Changed by getAcsDevicesCached (whole list), updateAcsDeviceFromRaw (replace one entry or
     * insert at the front), loadMoreAcsDevicesChunk (append unseen ids) and clearAcsDevices
     * (empty).
     */
    val acsDevices: StateFlow<List<AcsDeviceDetail>> = _acsDevices
    // Per-device polling job registry: deviceId → active polling Job
    private val devicePollingJobs: MutableMap<String, Job> = HashMap()
    // ── ACS WebSocket ─────────────────────────────────────────────────────────
    private var wsSocket: WebSocket? = null
    // WebSocket client for ACS messages
    private var wsClient: OkHttpClient? = null
    /**
     * extraBufferCapacity = 1 lets one message wait for a slow collector; with no collector at all
     * the emit returns at once and the message is lost. connectToRouter emits a status line here
     * before each attempt.
     */
    private val _reconnectEvent    = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val reconnectEvent: SharedFlow<String> = _reconnectEvent
    /**
     * Receives one result line per autoFillWanConfig call: inferred, fetch failed, or the
     * exception message.
     */
    private val _wanAutoFillEvent  = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val wanAutoFillEvent: SharedFlow<String> = _wanAutoFillEvent
    internal val _snmpProgress      = MutableStateFlow<Map<String, SnmpProgress>>(emptyMap())
    val snmpProgress: StateFlow<Map<String, SnmpProgress>> = _snmpProgress

    /**
     * One private preferences file holds routers, ACS settings, saved OLTs, ISP details, app
     * login, live report version, interface choice and the OLT search. Every writer here uses
     * Editor.apply(), so writes reach disk asynchronously while reads right after already see the
     * new values in memory.
     */
    private val prefs: SharedPreferences =
        application.getSharedPreferences("nettik_prefs", android.content.Context.MODE_PRIVATE)

    /**
     * Set true only after client.connect succeeds in connectToRouter; the polling loop runs while
     * it stays true, and a poll error, logout or forceDisconnect sets it back to false.
     */
    var isConnected by mutableStateOf(false)
    /**
     * Guards connectToRouter against overlapping attempts: a call made while this is true returns
     * at once, and the attempt's finally block clears it whether the connect succeeded or not.
     */
    var isConnecting by mutableStateOf(false)
    /**
     * Starts from the stored acs_enabled flag and only saveAcsConfig changes it; the ACS request
     * methods read enabled from getSavedAcsConfig instead of this field, so it mirrors the saved
     * setting for the UI.
     */
    var acsEnabled by mutableStateOf(prefs.getBoolean("acs_enabled", false))
    private set
    /**
     * Shared busy flag for user actions and the initial connect; each action sets it when it
     * starts and clears it when it finishes or fails.
     */
    var isLoading by mutableStateOf(false)
    /**
     * True while connectToRouter or refreshData runs its fetches.
     */
    var isRefreshing by mutableStateOf(false)
    /**
     * Set by fetchHotspotUsers for the length of one fetch, and by generateHotspotUsers for the
     * whole wait until the new users appear.
     */
    var isHotspotLoading by mutableStateOf(false)
    /**
     * True from the start of the add loop in generateHotspotUsers until the summary has been
     * emitted; the progress and total counters are only meaningful while it is true and are reset
     * to 0 afterwards.
     */
    var isGeneratingHotspot by mutableStateOf(false)
    /**
     * Number of users added so far in the current generation run; failed adds do not advance it,
     * so it can end below the total.
     */
    private val _hotspotGenerateProgress = MutableStateFlow(0)
    val hotspotGenerateProgress: StateFlow<Int> = _hotspotGenerateProgress.asStateFlow()
    /**
     * Total users planned for the current generation run, set before the first add and reset to 0
     * when the run ends.
     */
    private val _hotspotGenerateTotal = MutableStateFlow(0)
    val hotspotGenerateTotal: StateFlow<Int> = _hotspotGenerateTotal.asStateFlow()
    /**
     * Receives one summary line when a generation run finishes; with extraBufferCapacity = 1 it is
     * dropped if no collector is active.
     */
    private val _hotspotGenerateComplete = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val hotspotGenerateComplete = _hotspotGenerateComplete.asSharedFlow()
    /**
     * True while deleteHotspotUsersByComment removes its targets; cleared in that method's finally
     * block together with the progress counters.
     */
    var isDeletingHotspot by mutableStateOf(false)
    /**
     * Count of successful removals in the current bulk delete; failures leave it unchanged.
     */
    private val _hotspotDeleteProgress = MutableStateFlow(0)
    val hotspotDeleteProgress: StateFlow<Int> = _hotspotDeleteProgress.asStateFlow()
    /**
     * Number of matching users found for the current bulk delete.
     */
    private val _hotspotDeleteTotal = MutableStateFlow(0)
    val hotspotDeleteTotal: StateFlow<Int> = _hotspotDeleteTotal.asStateFlow()
    // ── Hotspot cookies ───────────────────────────────────────────────────────
    private val _hotspotCookies = MutableStateFlow<List<HotspotCookie>>(emptyList())
    /**
     * Filled by fetchHotspotCookies; a failed request keeps the previous list.
     */
    val hotspotCookies = _hotspotCookies.asStateFlow()
    // Fired when hotspot bulk-delete finishes
    private val _hotspotDeleteComplete = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Also receives the not-found message when no user carries the comment, and the exception text
     * when the delete itself fails.
     */
    val hotspotDeleteComplete = _hotspotDeleteComplete.asSharedFlow()
    // One-time events
    private val _scheduleCreateComplete = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Receives the success or failure text of createHotspotAutoExpireSchedule.
     */
    val scheduleCreateComplete = _scheduleCreateComplete.asSharedFlow()
    /**
     * True while fetchPPPoEUsers runs.
     */
    var isPppLoading by mutableStateOf(false)
    /**
     * True while loadPppReport runs, cleared in its finally block.
     */
    var isPppReportLoading by mutableStateOf(false)
    /**
     * Read by the polling loop on every 20th tick, about once a minute; turning it on while a loop
     * is already running does not fetch at once but waits for that tick.
     */
    var hotspotPollingEnabled by mutableStateOf(false)
    /**
     * Same role as hotspotPollingEnabled, for the PPP secret list.
     */
    var pppPollingEnabled by mutableStateOf(false)
    /**
     * Last error text from router work shown by the UI; only a successful connect clears it.
     */
    var errorMessage by mutableStateOf<String?>(null)

    /**
     * Starts from the stored show_olt flag, default true; saveShowOltShortcut changes both this
     * state and the stored value.
     */
    var showOltShortcut by mutableStateOf(prefs.getBoolean("show_olt", true))

    // ── Data state ────────────────────────────────────────────────────────────
    // DATA STATES
    private val _dashboardStats = MutableStateFlow(DashboardStats())
    /**
     * Replaced as a whole on each fetchDashboardStats call that gets a resource reply; there are
     * no partial updates.
     */
    val dashboardStats = _dashboardStats.asStateFlow()

    internal val _hotspotUsers = MutableStateFlow<List<HotspotUser>>(emptyList())
    /**
     * The backing flow is internal, visible to the whole module, while fetchHotspotUsers is its
     * writer in this class.
     */
    val hotspotUsers = _hotspotUsers.asStateFlow()

    private val _activeUsers    = MutableStateFlow<List<ActiveUser>>(emptyList())
    /**
     * Hotspot and PPP sessions together, told apart by service "Hotspot" or "PPPoE"; the dashboard
     * counts depend on those exact strings.
     */
    val activeUsers             = _activeUsers.asStateFlow()

    internal val _pppoeUsers    = MutableStateFlow<List<PPPoEUser>>(emptyList())
    /**
     * Written by fetchPPPoEUsers; loadPppReport reads this list as it stands rather than fetching
     * again, so the report uses whatever was last loaded.
     */
    val pppoeUsers             = _pppoeUsers.asStateFlow()

    private val _hotspotProfiles = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    /**
     * Written by fetchProfiles; price, validity, expmode and lock fields are read back from each
     * profile's on-login script.
     */
    val hotspotProfiles = _hotspotProfiles.asStateFlow()

    // PPPoE profiles (plans)
    private val _pppoeProfiles = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    /**
     * Written by fetchProfiles; PPP profiles take validity and price from on-login positions 2 and
     * 4.
     */
    val pppoeProfiles = _pppoeProfiles.asStateFlow()

    private val _ipPools = MutableStateFlow<List<String>>(emptyList())
    /**
     * Always starts with "none", followed by the router's pool names without duplicates.
     */
    val ipPools = _ipPools.asStateFlow()

    private val _parentQueues = MutableStateFlow<List<String>>(emptyList())
    /**
     * Always starts with "none", followed by the distinct simple-queue names.
     */
    val parentQueues = _parentQueues.asStateFlow()

    // SNMP client used for OLT polling
    // Shared SNMP client
    val snmpClient = SnmpClient()

    // ── Room Database ─────────────────────────────────────────────────────────
    // Room Database
    val db: AppDatabase = AppDatabase.getInstance(application)

    // ================================================================
    // PPPoE REPORT STATES
    // ================================================================
    // Outstanding payments report state
    private val _pppReportUnpaid          = MutableStateFlow<List<PPPoEUser>>(emptyList())
    /**
     * Users that loadPppReport classified as unpaid for the chosen month.
     */
    val pppReportUnpaid                   = _pppReportUnpaid.asStateFlow()

    private val _pppReportPaid            = MutableStateFlow<List<PppPaymentSummary>>(emptyList())
    /**
     * The month's payment summary rows from Room, as returned by getPaidSecretsForMonth.
     */
    val pppReportPaid                     = _pppReportPaid.asStateFlow()

    private val _pppReportTotal           = MutableStateFlow(0)
    /**
     * Number of users classified as paid plus unpaid in the last report.
     */
    val pppReportTotal                    = _pppReportTotal.asStateFlow()

    private val _pppReportPriceMap        = MutableStateFlow<Map<String, Double>>(emptyMap())
    /**
     * Price per sanitized user name, as filled during classification.
     */
    val pppReportPriceMap                 = _pppReportPriceMap.asStateFlow()
    // Totals for paid and unpaid accounts
    private val _pppReportPaidTotal       = MutableStateFlow(0.0)
    /**
     * Sum of listed prices for users classified as paid; users without a price count as 0.
     */
    val pppReportPaidTotal                = _pppReportPaidTotal.asStateFlow()
    private val _pppReportUnpaidTotal     = MutableStateFlow(0.0)
    /**
     * Same sum for users classified as unpaid.
     */
    val pppReportUnpaidTotal              = _pppReportUnpaidTotal.asStateFlow()

    // ── Scheduler cache ────────────────────────────────────────────────────────
    private val SCHED_CACHE_TTL_MS = 60_000L  // 60 detik

    // ================================================================
    // OLT STATES
    // ================================================================
    // OLT polling state
    internal val _olts = MutableStateFlow<List<Olt>>(emptyList())
    /**
     * The OLT list shown by the UI: seeded from Room in init, replaced by fetchOltList, and edited
     * per OLT by the PON and ONU polls.
     */
    val olts = _olts.asStateFlow()

    /**
     * True while fetchOltList runs.
     */
    var isOltLoading by mutableStateOf(false)

    // Loading state untuk "Get Devices" di level OLT
    // Per-OLT loading flag, true while a PON fetch runs
    private val _oltLoadingMap = MutableStateFlow<Map<String, Boolean>>(emptyMap()) // key: oltId
    /**
     * Set by fetchPonsForOlt, fetchOnusForPon and fetchSnmpWalksForOlt while they run, each
     * clearing it in a finally block.
     */
    val oltLoadingMap: StateFlow<Map<String, Boolean>> = _oltLoadingMap

    // Loading state untuk polling per-PON
    private val _ponLoadingMap = MutableStateFlow<Map<String, Map<Int, Boolean>>>(emptyMap()) // key: oltId, inner: ponIndex
    /**
     * Per-PON flag: fetchOnusForPon sets it for its PON and clears it in finally; a true value
     * makes a non-forced call return early.
     */
    val ponLoadingMap: StateFlow<Map<String, Map<Int, Boolean>>> = _ponLoadingMap

    // CPU usage per OLT
    // Per-OLT CPU value taken from the device scalars
    internal val _oltCpuMap = MutableStateFlow<Map<String, String>>(emptyMap()) // key: oltId
    /**
     * Written from the "cpu" entry of fetchDeviceScalars; an OLT whose scalars lack it keeps its
     * previous value.
     */
    val oltCpuMap: StateFlow<Map<String, String>>       = _oltCpuMap

    // Uptime sistem per OLT
    // Per-OLT uptime string taken from the device scalars
    internal val _oltUptimeMap = MutableStateFlow<Map<String, String>>(emptyMap()) // key: oltId
    /**
     * Written from the "uptime" entry of the same scalars, with the same keep-previous rule.
     */
    val oltUptimeMap: StateFlow<Map<String, String>>    = _oltUptimeMap

    // SNMP Vendor per OLT
    // Per-OLT detected vendor name
    private val _oltVendorMap = MutableStateFlow<Map<String, String>>(emptyMap()) // key: oltId
    /**
     * Written by fetchPonsForOlt from detectVendor; a failed detection keeps the previous name.
     */
    val oltVendorMap: StateFlow<Map<String, String>>     = _oltVendorMap

    // Last-polled timestamps
    // Per-OLT time of the last successful PON poll, ms since epoch
    private val _oltLastPolled  = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Updated after every successful PON list or ONU poll; ensurePonsLoaded compares it against
     * PON_LIST_TTL_MS.
     */
    val oltLastPolled           = _oltLastPolled.asStateFlow()
    /**
     * Freshness window for one PON's ONU list in fetchOnusForPon.
     */
    private val PON_TTL_MS      = 30_000L

    // OLT list search filter (persisted)
    private val _oltSearch = MutableStateFlow(prefs.getString("olt_search", "") ?: "")
    /**
     * Starts from the stored "olt_search" value, falling back to an empty filter when none is
     * stored.
     * The last saved search is restored at construction, so the OLT filter survives an app
     * restart.
     */
    val oltSearch          = _oltSearch.asStateFlow()

    // Error message per OLT
    // Per-OLT last error message, set to null on success
    private val _oltErrorMap     = MutableStateFlow<Map<String, String?>>(emptyMap())
    /**
     * Null after a successful PON or ONU poll, otherwise the last error message from a PON, ONU or
     * IF-MIB read of that OLT.
     */
    val oltErrorMap              = _oltErrorMap.asStateFlow()

    // Events untuk aksi OLT
    // ── SNMP action feedback messages ─────────────────────────────────────────
    // One-off action events (reboot / disablePon)
    private val _oltActionEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * A buffer of four lets up to four action messages wait for a collector without the emitter
     * suspending.
     */
    val oltActionEvents          = _oltActionEvents.asSharedFlow()

    // ================================================================
    // MULTI-ROUTER STATE
    // ================================================================

    // Index router yang sedang dipilih
    private val _activeRouterIndex = MutableStateFlow(0)
    /**
     * Index into savedRouters of the router connectToRouter uses; restored from
     * active_router_index in loadSavedRouters.
     */
    val activeRouterIndex          = _activeRouterIndex.asStateFlow()

    // Flag one-shot
    private val _showRouterDialogOnce = MutableStateFlow(false)
    /**
     * One-shot request to show the router dialog; requestShowRouterDialogOnce sets it and the UI
     * clears it with clearShowRouterDialogOnce.
     */
    val showRouterDialogOnce          = _showRouterDialogOnce.asStateFlow()

    // Hotspot server names
    private val _hotspotServers = MutableStateFlow<List<String>>(emptyList())
    /**
     * Filled by fetchHotspotServers; holds ["all"] when the router reports no servers, and keeps
     * its value on error.
     */
    val hotspotServers = _hotspotServers.asStateFlow()

    // ================================================================
    // ACS
    // ================================================================
    private val ACS_LIST_TTL_MS = 120_000L  // 2 menit

    // Per-device raw JSON map (keyed by deviceId)
    internal val _deviceJsonMap = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Raw device JSON per device id, written by the WebSocket listener and the subscribeDevice
     * pollers and removed by unsubscribeDevice.
     */
    val deviceJsonMap = _deviceJsonMap.asStateFlow()

    // ================================================================
    // WEBSOCKET LIVE REPORT
    // ================================================================
    var wsConnected     by mutableStateOf(false)
    /**
     * True from ensureWebSocket starting a connection until onOpen, onFailure or an exception
     * resets it; while true, further ensureWebSocket calls return at once.
     */
    var wsConnecting    by mutableStateOf(false)

    // ── Live Report state ─────────────────────────────────────────────────────
    private val _liveReport = MutableStateFlow(LiveReportStats())
    /**
     * Replaced as a whole by fetchLiveReport; a failed fetch keeps the last value.
     */
    val liveReportStats = _liveReport.asStateFlow()

    private val _liveReportVersion = MutableStateFlow("v7")
    /**
     * One of "v6", "v7" or "disabled"; restored in init and changed by setLiveReportVersion, which
     * ignores any other value.
     */
    val liveReportVersion = _liveReportVersion.asStateFlow()

    // Pilihan interface — persisted di SharedPreferences
    private val _selectedInterface = MutableStateFlow<String?>(null)
    /**
     * Interface whose traffic the dashboard follows; fetchDashboardStats replaces it with the
     * first interface when it is null or no longer present.
     */
    val selectedInterface = _selectedInterface.asStateFlow()

    // Per-interface traffic history
    val trafficHistory = mutableMapOf<String, MutableList<Float>>()
    /**
     * Per-interface RX and TX series of smoothed bits-per-second points, at most 40 each; they are
     * plain maps, not state, so the UI sees them through the copies put into each
     * InterfaceTraffic.
     */
    val trafficHistoryTx = mutableMapOf<String, MutableList<Float>>()
    /** Last seen RX/TX byte counters per interface, used to compute deltas between samples */
    val lastRxBytes = mutableMapOf<String, Long>()
    /**
     * Last TX counter per interface; a missing entry makes the first sample's delta 0.
     */
    val lastTxBytes = mutableMapOf<String, Long>()


    // App login state
    var isAppLoggedIn by mutableStateOf(SessionManager.isLoggedIn(application))

    // Scheduler lookups by name, with the time they were fetched; failed lookups are cached as null
    private val schedulerCache = mutableMapOf<String, Pair<Long, PppUtils.SchedulerInfo?>>()

    /**
     * Serves scheduler lookups from schedulerCache for up to SCHED_CACHE_TTL_MS (60 s) per name,
     * failed lookups included, so a name missing on the router is not asked for again within that
     * minute.
     */
    private suspend fun getSchedulerCached(name: String): PppUtils.SchedulerInfo? = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            val cached = schedulerCache[name]

            // Example: fetched at t=1,000 ms, a call at t=50,000 is 49,000 ms later, under 60,000,
            // so the cached value returns; a call at t=61,000 is exactly 60,000 later and fetches
            // again.
            if (cached != null && now - cached.first < SCHED_CACHE_TTL_MS) {
                return@withContext cached.second
            }

            // The time taken before the fetch is stored with the result, and any exception becomes
            // null, cached like a missing scheduler.
            val fresh = try { getSchedulerForName(name) } catch (_: Exception) { null }
            schedulerCache[name] = now to fresh
            fresh
        } catch (_: Exception) {
            null
        }
    }

    // The customer's end date as their scheduler's payload holds it (cached lookups).
    suspend fun PPPoEUser.getRemoteEndDate(): String? = getSchedulerCached(name)?.payload?.endDate

    // Lifecycle / polling helpers

    /** Enable hotspot data fetching; starts polling if connected. */
    fun enableHotspotPolling() {
        // The flag is read by the polling loop on its 20th-tick schedule; a loop is started here
        // only when connected and none is running.
        hotspotPollingEnabled = true
        if (isConnected && (pollingJob == null || !pollingJob!!.isActive)) {
            startDataPolling()
        }
    }

    /** Disable hotspot data fetching. */
    fun disableHotspotPolling() {
        // Does not stop the polling loop; it only makes the loop skip the hotspot list fetch.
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
        // Does not stop the polling loop; it only makes the loop skip the PPP list fetch.
        pppPollingEnabled = false
    }

    // Parse various date formats robustly
    internal fun parseDateAnyShared(s: String?): LocalDate? {
        // Null or blank input returns null without trying any pattern.
        if (s.isNullOrBlank()) return null
        val trimmed = s.trim()
        // Capitalize first letter for month names (e.g., 'sep/01/2114' -> 'Sep/01/2114')
        val trimmedCap = if (trimmed.isNotEmpty()) {
            trimmed.replaceFirstChar { ch ->
                if (ch.isLowerCase()) ch.titlecase(java.util.Locale.ENGLISH) else ch.toString()
            }
        } else trimmed

        // Patterns are tried in order and the first that parses wins. Month-first M/d/yyyy comes
        // before day-first d/M/yyyy, so a slash date whose first two numbers are both 12 or less,
        // such as 03/04 with a year, reads as month 3 day 4; day-first is only reached when
        // month-first fails, as with 25/04.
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
        for (p in patterns) {
            try {
                val fmt = java.time.format.DateTimeFormatter.ofPattern(p, java.util.Locale.ENGLISH)
                // Try capitalized month-variant first for month-based patterns
                if (p.contains("MMM")) {
                    try {
                        // Patterns with an hour field parse a LocalDateTime and keep only its
                        // date.
                        return if (p.contains("H")) {
                            java.time.LocalDateTime.parse(trimmedCap, fmt).toLocalDate()
                        } else {
                            java.time.LocalDate.parse(trimmedCap, fmt)
                        }
                    } catch (_: Exception) { /* fallback to raw */ }
                }
                // Every pattern is also tried on the untouched text; for MMM patterns this runs
                // after the capitalized attempt failed.
                return if (p.contains("H")) {
                    java.time.LocalDateTime.parse(trimmed, fmt).toLocalDate()
                } else {
                    java.time.LocalDate.parse(trimmed, fmt)
                }
            } catch (_: Exception) { /* try next */ }
        }
        // Fallbacks
        try { return java.time.LocalDate.parse(trimmed, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE) } catch (_: Exception) {}
        // ISO date-time with a T separator, keeping only the date part.
        try { return java.time.LocalDateTime.parse(trimmed, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate() } catch (_: Exception) {}
        // The same parse with every space turned into T, so a date and a time separated by one
        // space also parse.
        try { return java.time.LocalDateTime.parse(trimmed.replace(' ', 'T'), java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate() } catch (_: Exception) {}
        // Null when no pattern and no fallback matched.
        return null
    }

    fun setOltSearch(q: String) {
        // The flow is updated before the write, so the UI filters at once even if saving fails,
        // and that failure is ignored.
        _oltSearch.value = q
        try { prefs.edit().putString("olt_search", q).apply() } catch (_: Exception) {}
    }

    // UI control
    fun requestShowRouterDialogOnce() { _showRouterDialogOnce.value = true }
    /**
     * Clears the one-shot flag once the dialog has been shown.
     */
    fun clearShowRouterDialogOnce() { _showRouterDialogOnce.value = false }

    /**
     * Freshness window for the hotspot and PPP user lists.
     */
    private val LIST_TTL_MS = 60_000L

    /**
     * Fetches the hotspot users in the background unless they were loaded within LIST_TTL_MS;
     * hotspotLoadedAt is only set by a successful fetch, so a failed load is retried on the next
     * call.
     */
    fun ensureHotspotLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        val last = hotspotLoadedAt
        // Example: loaded at t=0, a call at t=59,999 returns without fetching, while a call at
        // t=60,000 fetches.
        if (!force && last != null && now - last < LIST_TTL_MS) return
        viewModelScope.launch { try { fetchHotspotUsers() } catch (_: Exception) {} }
    }

    /**
     * Returns (true, cached list) inside the TTL; otherwise asks the ACS and returns its result.
     * Only a successful fetch replaces _acsDevices and restarts the TTL, so on failure the caller
     * gets (false, empty list) while the published list stays as it was.
     */
    suspend fun getAcsDevicesCached(force: Boolean = false): Pair<Boolean, List<AcsDeviceDetail>> {
        return try {
            val now = System.currentTimeMillis()
            val last = acsLoadedAt
            if (!force && last != null && now - last < ACS_LIST_TTL_MS) {
                return true to _acsDevices.value
            }
            val res = fetchAcsDevicesDetailed()
            val ok = res.first
            val list = res.second
            if (ok) {
                _acsDevices.value = list
                acsLoadedAt = System.currentTimeMillis()
            }
            ok to list
        } catch (_: Exception) { false to emptyList() }
    }

    /**
     * Flattens nested JSON into dotted paths with [i] for array positions; an object with a _value
     * child also gets that value at its own path. Example: {"a":{"_value":"x","_type":"s"}} gives
     * a=x, a._value=x and a._type=s; {"l":[1,{"b":2}]} gives l[0]=1 and l[1].b=2. A primitive at
     * the top goes under the prefix, null input gives an empty map, and an exception returns what
     * was collected so far.
     */
    fun flattenJsonValues(objAny: Any?, prefix: String = ""): Map<String, String> {
        val out = mutableMapOf<String, String>()
        try {
            when (objAny) {
                is JSONObject -> {
                    val keys = objAny.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val v = objAny.opt(k)
                        val path = if (prefix.isEmpty()) k else "$prefix.$k"
                        // If this object has a _value field, use that for display
                        if (v is JSONObject && v.has("_value")) {
                            val valAny = v.opt("_value")
                            if (valAny != null) out[path] = valAny.toString()
                        }
                        // org.json's JSONObject.NULL is not Kotlin null, so JSON nulls land in the
                        // else branch and are stored as the text null.
                        when (v) {
                            is JSONObject, is JSONArray -> out.putAll(flattenJsonValues(v, path))
                            null -> {}
                            else -> out[path] = v.toString()
                        }
                    }
                }
                is JSONArray -> {
                    for (i in 0 until objAny.length()) {
                        val v = objAny.opt(i)
                        val path = if (prefix.isEmpty()) "[${i}]" else "${prefix}[${i}]"
                        when (v) {
                            is JSONObject, is JSONArray -> out.putAll(flattenJsonValues(v, path))
                            null -> {}
                            else -> out[path] = v.toString()
                        }
                    }
                }
                null -> {}
                else -> out[prefix] = objAny.toString()
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Looks up exact flattened keys in the order given and returns the first non-blank value, or
     * "" when none has one.
     */
    fun findFirstInFlat(flat: Map<String, String>, vararg keys: String): String {
        for (k in keys) {
            val v = flat[k]
            if (!v.isNullOrBlank()) return v
        }
        return ""
    }

    /**
     * Returns the first non-blank value, in the map's insertion order, whose lowercased key
     * contains any keyword. Matching is a plain substring test, so a short keyword such as "ip"
     * also matches a key ending in Description, and the earliest matching entry wins rather than
     * the best keyword.
     */
    fun findByKeyword(flat: Map<String, String>, vararg keywords: String): String {
        val lowerKeys = keywords.map { it.lowercase() }
        for ((k, v) in flat) {
            if (v.isBlank()) continue
            val lk = k.lowercase()
            for (kw in lowerKeys) if (lk.contains(kw)) return v
        }
        return ""
    }

    /**
     * Forces a fresh ACS device list in the background, bypassing the two-minute cache; errors are
     * dropped.
     */
    fun refreshAcsDevices() {
        viewModelScope.launch { try { getAcsDevicesCached(force = true) } catch (_: Exception) {} }
    }

    /**
     * Maps the ACS protocol to a WebSocket scheme: "http" and "https" in any case give ws and wss,
     * any other value starting with lowercase "https" also gives wss, and everything else falls
     * back to ws; the path is /events/ws on the configured host and port.
     */
    private fun buildWsUrl(cfg: AcsConfig): String {
        val scheme = when {
            cfg.protocol.lowercase() == "https" -> "wss"
            cfg.protocol.lowercase() == "http" -> "ws"
            cfg.protocol.startsWith("https") -> "wss"
            else -> "ws"
        }
        return "$scheme://${cfg.host}:${cfg.port}/events/ws"
    }

    /**
     * Opens the ACS WebSocket if ACS is enabled and no socket is open or opening. wsConnecting
     * stays true until onOpen or onFailure runs, and credentials go in a Basic Authorization
     * header only when a username is saved. Incoming messages update _deviceJsonMap and the
     * matching ACS device.
     */
    private fun ensureWebSocket() {
        try {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return
            // An existing socket is reused only once onOpen has marked it connected.
            if (wsSocket != null && wsConnected) return
            if (wsConnecting) return
            wsConnecting = true
            // One OkHttpClient is created lazily and reused for every later socket.
            if (wsClient == null) wsClient = okhttp3.OkHttpClient()
            val url = buildWsUrl(cfg)
            val reqB = okhttp3.Request.Builder().url(url)
            if (cfg.username.isNotBlank()) {
                val cred = cfg.username + ":" + cfg.password
                val bytes = cred.toByteArray(Charsets.UTF_8)
                // The Basic value is username:password in UTF-8, Base64-encoded without line
                // breaks, the form the Authorization header takes.
                val auth = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                reqB.addHeader("Authorization", "Basic $auth")
            }
            val req = reqB.build()
            // OkHttp calls these listener methods from its own threads, so the state below changes
            // outside the main thread.
            wsSocket = wsClient!!.newWebSocket(req, object : okhttp3.WebSocketListener() {
                override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                    wsConnected = true
                    wsConnecting = false
                }

                // Looks for a device id in the message and stores the JSON it was found in.
                // Example: {"event":"x","data":{"_id":"D1","k":1}} has no id at the top, so the
                // wrapper key data is checked, giving id D1 with the data object as the payload
                // rather than the whole message.
                override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                    // Parse common ACS message shapes: look for _id/deviceId or nested provisioning body
                    try {
                        val obj = try { org.json.JSONObject(text) } catch (_: Exception) { null }
                        if (obj != null) {
                            // Recursively search for an _id/deviceId/id in any nested objects/arrays
                            fun findInObj(j: org.json.JSONObject): Pair<String?, String?> {
                                try {
                                    // direct checks
                                    if (j.has("_id") && j.optString("_id").isNotBlank()) return Pair(j.optString("_id"), j.toString())
                                    if (j.has("deviceId") && j.optString("deviceId").isNotBlank()) return Pair(j.optString("deviceId"), j.toString())
                                    if (j.has("id") && j.optString("id").isNotBlank()) return Pair(j.optString("id"), j.toString())

                                    // check common wrapper keys
                                    val wrapperKeys = listOf("body", "data", "payload", "object", "message")
                                    // Wrapper keys are checked before the general scan, so an id
                                    // under data beats one nested under an unrelated key that
                                    // comes earlier in the object.
                                    for (k in wrapperKeys) {
                                        if (j.has(k)) {
                                            val v = j.opt(k)
                                            if (v is org.json.JSONObject) {
                                                // check inside
                                                if (v.has("_id") || v.has("deviceId") || v.has("id")) {
                                                    val idc = when {
                                                        v.has("_id") -> v.optString("_id")
                                                        v.has("deviceId") -> v.optString("deviceId")
                                                        else -> v.optString("id")
                                                    }
                                                    if (idc.isNotBlank()) return Pair(idc, v.toString())
                                                }
                                                // A wrapper object without a direct id is searched
                                                // recursively with the same rules.
                                                val r = findInObj(v)
                                                if (r.first != null) return r
                                            } else if (v is org.json.JSONArray) {
                                                for (i in 0 until v.length()) {
                                                    val it = v.opt(i)
                                                    if (it is org.json.JSONObject) {
                                                        val r = findInObj(it)
                                                        if (r.first != null) return r
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // otherwise scan all values
                                    val keys = j.keys()
                                    // Last pass: every value of this object in key order,
                                    // recursing into objects and into object elements of arrays.
                                    while (keys.hasNext()) {
                                        val k = keys.next()
                                        val v = j.opt(k)
                                        if (v is org.json.JSONObject) {
                                            val r = findInObj(v)
                                            if (r.first != null) return r
                                        } else if (v is org.json.JSONArray) {
                                            for (i in 0 until v.length()) {
                                                val it = v.opt(i)
                                                if (it is org.json.JSONObject) {
                                                    val r = findInObj(it)
                                                    if (r.first != null) return r
                                                }
                                            }
                                        }
                                    }
                                } catch (_: Exception) {}

                                return Pair(null, null)
                            }

                            val (id, payload) = findInObj(obj)
                            // The id is the key for both the JSON map and the ACS device list
                            // update.
                            if (id != null && id.isNotBlank()) {
                                val key = id
                                // The payload is the object that held the id; the whole message is
                                // only a fallback.
                                val json = payload ?: obj.toString()
                                _deviceJsonMap.value = _deviceJsonMap.value + (key to json)
                                // Update the matching ACS device from the raw JSON
                                updateAcsDeviceFromRaw(key, json)
                            } else {
                                // Try array at root containing device objects
                                try {
                                    val arr = org.json.JSONArray(text)
                                    if (arr.length() > 0) {
                                        val first = arr.getJSONObject(0)
                                        val idc = when {
                                            first.has("_id") -> first.optString("_id")
                                            first.has("deviceId") -> first.optString("deviceId")
                                            first.has("id") -> first.optString("id")
                                            else -> null
                                        }
                                        if (!idc.isNullOrBlank()) {
                                            _deviceJsonMap.value = _deviceJsonMap.value + (idc to first.toString())
                                            updateAcsDeviceFromRaw(idc, first.toString())
                                        }
                                    }
                                } catch (_: Exception) {}
                            }
                        }
                    } catch (_: Exception) {}
                }

                override fun onMessage(webSocket: okhttp3.WebSocket, bytes: okio.ByteString) {
                    // Binary frames are decoded as UTF-8 and handled exactly like text frames.
                    onMessage(webSocket, bytes.utf8())
                }

                override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                    // Clearing the socket makes the next ensureWebSocket call open a new one, and
                    // subscribeDevice uses plain interval polling while not connected.
                    wsConnected = false
                    wsSocket = null
                }

                override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: okhttp3.Response?) {
                    // All three flags are cleared so a later ensureWebSocket call can try again.
                    wsConnected = false
                    wsSocket = null
                    wsConnecting = false
                }
            })
        } catch (_: Exception) {
            // A failure while building the request or the socket leaves the same cleared state as
            // onFailure.
            wsSocket = null
            wsConnected = false
            wsConnecting = false
        }
    }

    private fun closeWebSocket() {
        // 1000 is the WebSocket normal-closure status code; the flags are cleared even if close
        // throws.
        try { wsSocket?.close(1000, "client_disconnect") } catch (_: Exception) {}
        wsSocket = null
        wsConnected = false
        wsConnecting = false
    }

    /**
     * Parse raw ACS device JSON string into an AcsDeviceDetail.
     * Returns null on parse error.
     */
    fun parseAcsDeviceRawToDetail(raw: String): AcsDeviceDetail? {
        // Try to extract a JSONObject from raw (handles array-wrapped responses too)
        val firstObj: JSONObject = try {
            // An array body yields its first element and an empty array gives null, so the method
            // returns null. A body that is not an array is parsed as one object, and text that is
            // neither returns null.
            val arr = org.json.JSONArray(raw)
            if (arr.length() > 0) arr.getJSONObject(0) else null
        } catch (e: Exception) {
            try {
                JSONObject(raw)
            } catch (ex: Exception) {
                null
            }
        } ?: return null

        return try {
            // The id falls back from _id to DeviceID to name; optString turns an object value such
            // as a DeviceID block into its JSON text.
            val id = firstObj.optString("_id", firstObj.optString("DeviceID", firstObj.optString("name", "")))
            // Each of these fields takes the first non-empty of two paths, read through valueAt,
            // which unwraps _value leaves and returns "" for any missing path.
            val pppoeUsername = valueAt(firstObj, "VirtualParameters.pppoeUsername").ifEmpty { valueAt(firstObj, "VirtualParameters.pppoeUsername2") }
            val serial = valueAt(firstObj, "VirtualParameters.getSerialNumber").ifEmpty { valueAt(firstObj, "DeviceID.SerialNumber") }
            val ponMode = valueAt(firstObj, "VirtualParameters.getponmode").ifEmpty { valueAt(firstObj, "VirtualParameters.getPONMode") }
            // The list ends with the manufacturer, so a device without any product class path
            // shows its manufacturer here.
            val productClass = firstNonEmpty(firstObj, "DeviceID.ProductClass", "DeviceID.productClass", "InternetGatewayDevice.DeviceInfo.ProductClass", "InternetGatewayDevice.DeviceInfo.ProductClass", "Device.DeviceInfo.ProductClass", "InternetGatewayDevice.DeviceInfo.Manufacturer")
            val lastInform = firstNonEmpty(firstObj, "_lastInform", "Events.Inform", "Events.inform", "Events.Registered", "Events.registered", "LastInform")

            // WiFi / other parameters
            var ssid = firstNonEmpty(firstObj, "VirtualParameters.SSID", "VirtualParameters.SSID_ALL", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID")
            // When no known SSID path has a value, the first flattened value whose key contains
            // one of these words is used.
            if (ssid.isEmpty()) {
                try {
                    val flat = flattenJsonValues(firstObj)
                    ssid = findByKeyword(flat, "ssid", "wlan", "x_fh", "x_zte", "wlanconfiguration")
                } catch (_: Exception) { }
            }

            // The passphrase fallback works the same way, with a keyword search over the flattened
            // device.
            var wifiPassword = firstNonEmpty(firstObj, "VirtualParameters.WlanPassword", "VirtualParameters.WlanPass")
            if (wifiPassword.isEmpty()) {
                try {
                    val flat = flattenJsonValues(firstObj)
                    wifiPassword = findByKeyword(flat, "passphrase", "psk", "keypass", "wlanpassword", "preshared")
                } catch (_: Exception) { }
            }

            val activeClients = firstNonEmpty(firstObj, "VirtualParameters.activedevices", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations")
            val rxPower = valueAt(firstObj, "VirtualParameters.RXPower").ifEmpty { valueAt(firstObj, "VirtualParameters.RxPower") }
            val temperature = valueAt(firstObj, "VirtualParameters.gettemp").ifEmpty { valueAt(firstObj, "VirtualParameters.Temperature") }
            val pppoeIP = firstNonEmpty(firstObj, "VirtualParameters.pppoeIP", "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress")
            val pppoePassword = valueAt(firstObj, "VirtualParameters.pppoePassword").ifEmpty { valueAt(firstObj, "VirtualParameters.pppoePass") }

            // WAN mapping — try common paths first, then flexible multi-instance WANConnectionDevice indices (1..4) for routed and bridged types
            var wanType = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType", "VirtualParameters.WANType")
            var wanStaticIP = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.ExternalIPAddress", "Device.IP.Interface.1.IPv4Address.1.IPAddress")
            var wanGateway = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DefaultGateway")
            var wanDNS = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DNSServers")

            // Additional FH-specific WANIPConnection paths
            try {
                val fhPrefix = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1"
                // Fills blanks from the first WANIPConnection of the first connection device.
                if (wanType.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.ConnectionType"); if (v.isNotBlank()) wanType = v }
                if (wanGateway.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.DefaultGateway"); if (v.isNotBlank()) wanGateway = v }
                if (wanDNS.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.DNSServers"); if (v.isNotBlank()) wanDNS = v }
                if (wanStaticIP.isBlank()) { val v = valueAt(firstObj, "$fhPrefix.ExternalIPAddress"); if (v.isNotBlank()) wanStaticIP = v }
            } catch (_: Exception) { }

            // If not found, iterate WANConnectionDevice indices 1..4 to find routed/bridged/pppoe entries
            for (i in 1..4) {
                // Scans connection devices 1 to 4, preferring WANIPConnection.1 over
                // WANPPPConnection.1 for each field, and stops as soon as all four fields have
                // values; any exception ends the scan rather than skipping one index.
                try {
                    val base = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$i"
                    val ipConn = "$base.WANIPConnection.1"
                    val pppConn = "$base.WANPPPConnection.1"
                    if (wanType.isBlank()) {
                        val v1 = valueAt(firstObj, "$ipConn.ConnectionType")
                        val v2 = valueAt(firstObj, "$pppConn.ConnectionType")
                        if (v1.isNotBlank()) wanType = v1
                        else if (v2.isNotBlank()) wanType = v2
                    }
                    if (wanStaticIP.isBlank()) {
                        val v = valueAt(firstObj, "$ipConn.ExternalIPAddress").ifEmpty { valueAt(firstObj, "$pppConn.ExternalIPAddress") }
                        if (v.isNotBlank()) wanStaticIP = v
                    }
                    if (wanGateway.isBlank()) {
                        val v = valueAt(firstObj, "$ipConn.DefaultGateway").ifEmpty { valueAt(firstObj, "$pppConn.DefaultGateway") }
                        if (v.isNotBlank()) wanGateway = v
                    }
                    if (wanDNS.isBlank()) {
                        val v = valueAt(firstObj, "$ipConn.DNSServers").ifEmpty { valueAt(firstObj, "$pppConn.DNSServers") }
                        if (v.isNotBlank()) wanDNS = v
                    }
                    // break early if we've found enough
                    if (wanType.isNotBlank() && wanStaticIP.isNotBlank() && wanGateway.isNotBlank() && wanDNS.isNotBlank()) break
                } catch (_: Exception) { break }
            }

            // Fallback: search flattened keys for common WAN tokens as a last resort
            try {
                // Last resort: substring search over the flattened keys for each field still
                // blank.
                val flat = flattenJsonValues(firstObj)
                if (wanType.isBlank()) {
                    val found = findByKeyword(flat, "wanaccess", "connectiontype", "connmode", "connectionmode", "wantype", "conn_type", "conn_mode")
                    if (found.isNotBlank()) wanType = found
                    else {
                        // If still not found, infer from other flattened values
                        for ((_, v) in flat) {
                            // When no key matched, the type is inferred from values: the first
                            // flattened value containing bridg, rout, pppoe or dhcp, checked in
                            // that order within each value, decides. Example: a value IP_Routed
                            // gives IP_Routed, while a value holding both bridg and rout gives
                            // IP_Bridged.
                            if (v.isNullOrBlank()) continue
                            val lv = v.lowercase()
                            if (lv.contains("ip_bridged") || lv.contains("bridg")) { wanType = "IP_Bridged"; break }
                            if (lv.contains("ip_routed") || lv.contains("rout")) { wanType = "IP_Routed"; break }
                            if (lv.contains("pppoe")) { wanType = "PPPoE"; break }
                            if (lv.contains("dhcp")) { wanType = "DHCP"; break }
                        }
                    }
                }
                if (wanStaticIP.isBlank()) {
                    // The keyword ip is broad: the first non-blank value under any key containing
                    // those two letters is taken.
                    val found = findByKeyword(flat, "externalip", "externaladdress", "ipaddress", "ip", "ipv4address")
                    if (found.isNotBlank()) wanStaticIP = found
                }
                if (wanGateway.isBlank()) {
                    val found = findByKeyword(flat, "gateway", "defaultgateway", "wanGateway")
                    if (found.isNotBlank()) wanGateway = found
                }
                if (wanDNS.isBlank()) {
                    val found = findByKeyword(flat, "dns", "dnss", "dnsservers", "dnsserver")
                    if (found.isNotBlank()) wanDNS = found
                }
            } catch (_: Exception) { }
            val wanVlan = firstNonEmpty(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID", "VirtualParameters.wanVlan")
            val wanEnabledStr = valueAt(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Enable").ifEmpty { valueAt(firstObj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.Enable") }
            // Only "1" or "true" in any case count as enabled; blank or anything else is false.
            val wanEnabled = wanEnabledStr == "1" || wanEnabledStr.equals("true", ignoreCase = true)
            // TR-069 address from the virtual parameter, else the connection request URL.
            val ipTr069 = valueAt(firstObj, "VirtualParameters.IPTR069").ifEmpty { valueAt(firstObj, "VirtualParameters.ManagementServer.ConnectionRequestURL") }

            // The positional arguments fill lastInformEpoch and isOnline; parseTimeToEpochMs
            // returns 0 for unreadable text, which makes the device offline.
            AcsDeviceDetail(
                deviceId = id,
                pppoeUsername = pppoeUsername,
                pppoePassword = pppoePassword,
                serial = serial,
                ponMode = ponMode,
                productClass = productClass,
                lastInform = lastInform,
                parseTimeToEpochMs(lastInform),
                // Online while the last Inform is under 5 minutes old, as the device list decides it.
                parseTimeToEpochMs(lastInform).let { it > 0 && System.currentTimeMillis() - it <= 5 * 60 * 1000L },
                ssid = ssid,
                wifiPassword = wifiPassword,
                activeClients = activeClients,
                rxPower = rxPower,
                temperature = temperature,
                pppoeIP = pppoeIP,
                ipTr069 = ipTr069,
                wanType = wanType,
                wanStaticIP = wanStaticIP,
                wanGateway = wanGateway,
                wanDNS = wanDNS,
                wanVlan = wanVlan,
                wanEnabled = wanEnabled,
                rawJson = firstObj.toString(2)
            )
        } catch (e: Exception) {
            // Any exception while reading fields discards the whole device.
            null
        }
    }

    /**
     * Extract a human-readable string value from a JSON object using a dot path.
     * Handles ACS thing model shape where leaf nodes look like {"_value": "..."}
     * and also intermediate objects that should be summarized or stringified.
     */
    private fun valueAt(objAny: Any?, path: String): String {
        // Walks a dotted path through nested objects and turns the final node into display text.
        // Example: {"SSID":{"_value":"Home","_type":"xsd:string"}} with path SSID gives Home; a
        // node whose keys all start with _ gives ""; {"a":1,"b":{...}} gives "a: 1"; an array
        // [1,2] gives "1, 2", while an array holding an object comes back as raw JSON.
        if (objAny == null) return ""
        var current: Any? = objAny
        val keys = path.split('.')
        for (k in keys) {
            when (current) {
                is JSONObject -> {
                    // A missing key or a non-object on the way returns "" at once.
                    if (current.has(k)) current = current.opt(k) else return ""
                }
                else -> return ""
            }
        }

        // Normalize final node into a human string
        return when (current) {
            is JSONObject -> {
                // Prefer common leaf value keys
                val preferKeys = listOf("_value", "Value", "value")
                for (pk in preferKeys) {
                    // _value, then Value, then value: the first key present wins even when its
                    // value is blank.
                    if (current.has(pk)) return current.opt(pk)?.toString() ?: ""
                }
                // If object has no preferred keys, but all keys start with '_', it's internal metadata
                val keyList = mutableListOf<String>()
                val it = current.keys()
                while (it.hasNext()) keyList.add(it.next())
                // An object with only underscore keys, such as metadata like _object or
                // _timestamp, shows as empty.
                if (keyList.isNotEmpty() && keyList.all { it.startsWith("_") }) return ""

                // Otherwise, build a short summary from primitive properties (avoid nested objects/arrays)
                val parts = mutableListOf<String>()
                for (k2 in keyList) {
                    val v = current.opt(k2)
                    when (v) {
                        is JSONObject, is JSONArray -> { /* skip nested complex nodes */ }
                        null -> { /* skip */ }
                        else -> parts.add("$k2: ${v}")
                    }
                }
                // Only primitive properties go into the summary; an object holding only nested
                // objects or arrays returns its JSON text.
                if (parts.isNotEmpty()) parts.joinToString(", ") else current.toString()
            }
            is JSONArray -> {
                val arr = (current)
                try {
                    val simple = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val v = arr.opt(i)
                        if (v is JSONObject || v is JSONArray) {
                            // Complex nested structure, return raw JSON string for inspection
                            return arr.toString()
                        } else {
                            // Primitive elements are collected as text and joined with commas
                            // below.
                            simple.add(v?.toString() ?: "")
                        }
                    }
                    simple.joinToString(", ")
                } catch (e: Exception) {
                    arr.toString()
                }
            }
            else -> current?.toString() ?: ""
        }
    }

    /**
     * Tries each path with valueAt in the order given and returns the first non-blank result, or
     * "" when every path is missing or blank.
     */
    private fun firstNonEmpty(firstObj: JSONObject, vararg paths: String): String {
        for (p in paths) {
            val v = valueAt(firstObj, p)
            if (v.isNotBlank()) return v
        }
        return ""
    }

    /**
     * Parses raw device JSON into _acsDevices: the entry with the given id is replaced in place
     * and an unknown id is inserted at the front. Unparseable JSON leaves the list untouched. The
     * stored entry carries the id read from the JSON, which can differ from the id used to find
     * it.
     */
    fun updateAcsDeviceFromRaw(deviceId: String, raw: String) {
        try {
            val dto = parseAcsDeviceRawToDetail(raw) ?: return
            val current = _acsDevices.value.toMutableList()
            val idx = current.indexOfFirst { it.deviceId == deviceId }
            if (idx >= 0) {
                current[idx] = dto
            } else {
                current.add(0, dto)
            }
            _acsDevices.value = current
        } catch (e: Exception) { /* ignore */ }
    }

    /** Subscribe to periodic device updates for a device id (polling fallback or WS if available). */
    fun subscribeDevice(deviceId: String, pollIntervalMs: Long = 10_000L) {
        // Keeps one polling job per device id in devicePollingJobs, so a second call for the same
        // id does nothing. The saved config decides whether to start the WebSocket; errors reading
        // it are ignored.
        try {
            val cfg = getSavedAcsConfig()
            if (cfg.enabled) ensureWebSocket()
        } catch (_: Exception) { /* ignore config */ }
        // ensureWebSocket only starts the connection and onOpen sets wsConnected later, so a call
        // made before the socket has opened takes the interval path below; only a call after
        // opening gets the 60-second refresh.
        if (wsConnected && wsSocket != null) {
            if (devicePollingJobs.containsKey(deviceId)) return
            // With the WebSocket connected, still refresh the device once a minute
            val job = viewModelScope.launch {
                while (isActive) {
                    try {
                        val (ok, body) = fetchAcsDeviceRaw(deviceId)
                        // Poll results only update _deviceJsonMap; the parsed _acsDevices list is
                        // not touched by these loops.
                        if (ok) _deviceJsonMap.value = _deviceJsonMap.value + (deviceId to body)
                    } catch (_: Exception) { }
                    // delay throws CancellationException when the job is cancelled, and this catch
                    // turns that into leaving the loop.
                    try { delay(60_000L) } catch (_: Exception) { break }
                }
            }
            devicePollingJobs[deviceId] = job
            return
        }
        // Without an open WebSocket, polls every pollIntervalMs, 10 s by default.
        if (devicePollingJobs.containsKey(deviceId)) return
        val job = viewModelScope.launch {
            while (isActive) {
                try {
                    val (ok, body) = fetchAcsDeviceRaw(deviceId)
                    if (ok) _deviceJsonMap.value = _deviceJsonMap.value + (deviceId to body)
                } catch (_: Exception) { }
                try { delay(pollIntervalMs) } catch (_: Exception) { break }
            }
        }
        devicePollingJobs[deviceId] = job
    }

    fun unsubscribeDevice(deviceId: String) {
        // Cancels the device's polling job, if any, and drops its stored JSON so no stale data
        // stays in the map.
        try { devicePollingJobs.remove(deviceId)?.cancel(); _deviceJsonMap.value = _deviceJsonMap.value - deviceId } catch (_: Exception) {}
    }

    /** Auto-fill WAN config based on device JSON (poll device and infer vendor/wan details). */
    suspend fun autoFillWanConfig(deviceId: String) {
        // Although this is a suspend function, the work is launched in viewModelScope and the call
        // returns at once; the outcome arrives on wanAutoFillEvent.
        viewModelScope.launch {
            try {
                val (ok, raw) = fetchAcsDeviceRaw(deviceId)
                if (ok && raw.isNotBlank()) {
                    val root = JSONObject(raw)
                    val flat = flattenJsonValues(root)
                    val vendor = inferVendorFromJson(root)
                    // Detect mode
                    val wanMode = if (findFirstInFlat(flat, "VirtualParameters.pppoeUsername", "VirtualParameters.pppoeUsername2").isNotBlank()) "pppoe" else "dhcp"
                    val wanInterface = findFirstInFlat(flat, "VirtualParameters.wanInterface", "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType").ifBlank { "wan" }
                    // LAN binding approximate
                    val lanBinding = listOf("lan1","lan2","lan3","lan4").filter { k -> findFirstInFlat(flat, "VirtualParameters.$k"+"Enabled").equals("1", ignoreCase = true) || findFirstInFlat(flat, "InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.$k"+"Enable").equals("1", ignoreCase = true) }
                    // SSIDs 1 to 4, skipping blank ones, from the virtual parameter or the
                    // WLANConfiguration path.
                    val wifiBinding = (1..4).mapNotNull { n -> findFirstInFlat(flat, "VirtualParameters.SSID$n", "InternetGatewayDevice.LANDevice.1.WLANConfiguration.$n.SSID").takeIf { it.isNotBlank() } }
                    val vlanStr = findFirstInFlat(flat, "VirtualParameters.wanVlan", "VirtualParameters.vlan", "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID")
                    // A missing, non-numeric or non-positive VLAN means untagged: "100" gives vlan
                    // 100 and tagged true, while "0" gives null and false.
                    val vlan = vlanStr.toIntOrNull()
                    val tagged = vlan != null && vlan > 0
                    WanBinding(
                        vendor,
                        wanMode,
                        wanInterface,
                        lanBinding,
                        wifiBinding,
                        vlan?.takeIf{it>0},
                        tagged,
                        null
                    )
                    // Emit event that UI can pick up
                    _wanAutoFillEvent.emit("WAN config inferred for $deviceId")
                } else {
                    _wanAutoFillEvent.emit("Failed to fetch device data for $deviceId")
                }
            } catch (e: Exception) {
                _wanAutoFillEvent.emit("Error auto-filling WAN config for $deviceId: ${e.message}")
            }
        }
    }

    /** Infer vendor from device JSON */
    fun inferVendorFromJson(root: JSONObject?): String {
        // A null root gives "Unknown".
        if (root == null) return "Unknown"

        // These calls resolve to the private JSONObject.valueAt extension below, not the
        // two-argument valueAt. The seven fields are joined with spaces and lowercased, then
        // searched for vendor substrings in a fixed order, so the first family in the when wins if
        // several match.
        val values = listOf(
            root.valueAt("_deviceId._Manufacturer"),
            root.valueAt("DeviceID.Manufacturer"),
            root.valueAt("InternetGatewayDevice.DeviceInfo.Manufacturer"),
            root.valueAt("DeviceID.ProductClass"),
            root.valueAt("InternetGatewayDevice.DeviceInfo.ProductClass"),
            root.valueAt("VirtualParameters.getSerialNumber"),
            root.valueAt("VirtualParameters.PonMac")
        ).joinToString(" ").lowercase()

        return when {
            values.contains("zte") || values.contains("f672") -> "ZTE"
            values.contains("fiberhome") || values.contains("fh") || values.contains("x_fh") -> "Fiberhome"
            values.contains("huawei") -> "Huawei"
            else -> "Unknown"
        }
    }

    /** Helper to safely get value from JSONObject by path */
    private fun JSONObject.valueAt(path: String): String {
        // Unlike the two-argument valueAt, an object without _value, Value or value comes back as
        // its full JSON text, and any exception gives "".
        return try {
            val parts = path.split('.')
            var current: Any? = this
            for (part in parts) {
                if (current is JSONObject && current.has(part)) {
                    current = current.opt(part)
                } else {
                    return ""
                }
            }
            when (current) {
                is JSONObject -> {
                    // Look for common value fields
                    for (key in listOf("_value", "Value", "value")) {
                        if (current.has(key)) return current.opt(key)?.toString() ?: ""
                    }
                    current.toString()
                }
                else -> current?.toString() ?: ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /** Infer vendor from AcsDeviceDetail */
    fun inferVendor(dto: AcsDeviceDetail): String {
        // Searches the product class and the whole raw JSON text in lowercase; the first branch
        // that matches wins, else "Unknown".
        val pc = dto.productClass.lowercase()
        val raw = dto.rawJson.lowercase()
        return when {
            pc.contains("zte") || raw.contains("zte") -> "ZTE"
            pc.contains("fiberhome") || raw.contains("fiberhome") || raw.contains("x_fh") -> "Fiberhome"
            pc.contains("huawei") || raw.contains("huawei") -> "Huawei"
            else -> "Unknown"
        }
    }

    /** Ensure PPPoE data is loaded with TTL caching */
    fun ensurePppLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Fetches when forced, never loaded, or the last load is at least LIST_TTL_MS old;
        // pppLoadedAt is only set when fetchPPPoEUsers succeeds.
        val isCacheValid = !force && pppLoadedAt != null && (now - (pppLoadedAt ?: 0L) < LIST_TTL_MS)
        if (!isCacheValid) {
            viewModelScope.launch {
                try { fetchPPPoEUsers() } catch (_: Exception) {}
            }
        }
    }

    // How long a loaded list stays fresh before it is fetched again
    private val SLOW_LIST_TTL_MS = 5 * 60 * 1000L

    fun ensureExpiringPppLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Uses the five-minute SLOW_LIST_TTL_MS.
        if (!force && expiringPppLoadedAt != null && now - (expiringPppLoadedAt ?: 0L) < SLOW_LIST_TTL_MS) return
        viewModelScope.launch {
            try {
                fetchExpiringPppUsers()
                // fetchExpiringPppUsers catches its own failures, so this time is recorded even
                // when the router call failed, and the next attempt then waits the full five
                // minutes unless forced.
                expiringPppLoadedAt = System.currentTimeMillis()
            } catch (e: Exception) {
            }
        }
    }

    fun ensureOltLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Same five-minute window; oltLoadedAt is set inside fetchOltList only when it completes
        // without an exception.
        if (!force && oltLoadedAt != null && now - (oltLoadedAt ?: 0L) < SLOW_LIST_TTL_MS) return
        viewModelScope.launch {
            try {
                fetchOltList()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Rebuilds the OLT list: saved OLTs from preferences replace it, keeping the PONs already
     * known for the same id, and with none saved SNMP discovery provides the list. It then starts
     * fetchOnuProgress for every OLT in a separate coroutine, so this method does not wait for
     * that work.
     */
    suspend fun fetchOltList() {
        isOltLoading = true
        try {
            val configured = loadSavedOlts()
            if (configured.isNotEmpty()) {
                // Keep PONs already discovered for OLTs that are still configured
                val merged = configured.map { olt ->
                    val existing = _olts.value.firstOrNull { it.id == olt.id }
                    // Only a non-empty PON list is carried over; loadSavedOlts always returns
                    // empty PON lists, so this keeps known PONs across a reload.
                    if (existing != null && existing.pons.isNotEmpty()) olt.copy(pons = existing.pons) else olt
                }
                _olts.value = merged
            } else {
                // Discovery runs only when no OLT is saved, including when the saved JSON cannot
                // be parsed, since loadSavedOlts then returns an empty list.
                _olts.value = snmpClient.discoverOlts(getApplication())
            }
            // Uses the list as just published; the launched coroutine runs while this method
            // carries on.
            viewModelScope.launch {
                _olts.value.forEach { olt ->
                    fetchOnuProgress(olt.id, olt.pons)
                }
            }
            // Recorded only on success; an exception skips it, so the next ensureOltLoaded call
            // retries.
            oltLoadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
        } finally {
            isOltLoading = false
        }
    }

    /**
     * Reads the saved_olts JSON array. Missing fields get defaults: id olt-<position>, community
     * public, port 161, label equal to the host. Non-object entries are skipped, any parse error
     * returns an empty list, and PONs always start empty.
     */
    private fun loadSavedOlts(): List<Olt> {
        return try {
            val s = prefs.getString("saved_olts", null) ?: return emptyList()
            val arr = JSONArray(s)
            val out = mutableListOf<Olt>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id", "olt-$i")
                val host = o.optString("host", "")
                val community = o.optString("community", "public")
                val port = o.optInt("port", 161)
                val label = o.optString("label", host)
                out.add(Olt(id, host, community, port, label, emptyList()))
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addOlt(host: String, community: String = "public", port: Int = 161, label: String = "") {
        // The id comes from the current time in ms and is the key for Room, the loading maps and
        // every per-OLT map.
        val id = "olt-${System.currentTimeMillis()}"
        val olt = Olt(id, host, community, port, label.ifBlank { host }, emptyList())
        val current = _olts.value.toMutableList()
        current.add(olt)
        _olts.value = current
        // Saved to preferences first, then storeOltAndPons runs on the IO dispatcher with an empty
        // PON list.
        persistOltList(_olts.value)
        viewModelScope.launch(Dispatchers.IO) { storeOltAndPons(olt, id, emptyList()) }
    }

    /**
     * Only id, host, community, port and label are stored; PONs and ONUs are kept in memory and
     * passed to Room separately.
     */
    private fun persistOltList(list: List<Olt>) {
        try {
            val arr = JSONArray()
            for (olt in list) {
                val obj = JSONObject()
                obj.put("id", olt.id)
                obj.put("host", olt.host)
                obj.put("community", olt.community)
                obj.put("port", olt.port)
                obj.put("label", olt.label)
                arr.put(obj)
            }
            prefs.edit().putString("saved_olts", arr.toString()).apply()
        } catch (e: Exception) {
        }
    }

    fun removeOlt(oltId: String) {
        try {
            val updated = _olts.value.filter { it.id != oltId }
            _olts.value = updated
            persistOltList(updated)
            // The DAO deletion runs in the background; failures there are ignored.
            viewModelScope.launch(Dispatchers.IO) { try { db.oltDao().deleteOlt(oltId) } catch (_: Exception) {} }
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces the OLT with the same id but keeps the PONs already in the list rather than those
     * in updated; an unknown id changes nothing.
     */
    fun updateOlt(updated: Olt) {
        try {
            val newList = _olts.value.map { olt ->
                if (olt.id == updated.id) updated.copy(pons = olt.pons) else olt
            }
            _olts.value = newList
            persistOltList(newList)
            // Storing the OLT row again drops its PONs and ONUs (REPLACE cascades), so both are stored after it.
            newList.find { it.id == updated.id }?.let { olt -> viewModelScope.launch(Dispatchers.IO) { storeOltAndPons(olt, olt.id, olt.pons); storeOnusForOlt(olt.id) } }
        } catch (e: Exception) {
        }
    }

    suspend fun testSnmp(host: String, community: String, port: Int = 161): Pair<Boolean, String> {
        return try {
            // sysDescr.0
            val v = snmpClient.snmpGet(host, community, "1.3.6.1.2.1.1.1.0", port)
            // Any non-null reply counts as success and is returned as the description text.
            if (v != null) Pair(true, v) else Pair(false, "No response")
        } catch (e: Exception) {
            // Exceptions become (false, message), or "Error" when the message is null.
            Pair(false, e.message ?: "Error")
        }
    }

    /**
     * Refreshes the ONUs of one PON port on one OLT, skipping the poll when the port is
     * already loading or was polled within [PON_TTL_MS], unless [force] is set.
     */
    suspend fun fetchOnusForPon(oltId: String, ponIndex: Int, fields: Set<String>, force: Boolean = true) {
        val current = _olts.value
        val olt = current.find { it.id == oltId } ?: return
        // A PON already loading is skipped only when force is false; force is true by default, so
        // only callers passing false get the loading and TTL checks.
        val alreadyPonLoading = _ponLoadingMap.value[oltId]?.get(ponIndex) ?: false
        if (alreadyPonLoading && !force) return
        val lastPonMap = _ponLastPolled.value[oltId] ?: emptyMap()
        val lastPon = lastPonMap[ponIndex]
        val now = System.currentTimeMillis()
        // Example: polled at t=100,000 ms, a non-forced call at 120,000 is 20,000 ms later, under
        // 30,000, and returns without polling.
        if (!force && lastPon != null && now - lastPon < PON_TTL_MS) return

        _oltLoadingMap.value = _oltLoadingMap.value + (oltId to true)
        val curPonMap = _ponLoadingMap.value[oltId] ?: emptyMap()
        // The OLT flag and this PON's flag are both set before the SNMP call and both cleared in
        // finally.
        _ponLoadingMap.value = _ponLoadingMap.value + (oltId to curPonMap + (ponIndex to true))

        try {
            val onus = snmpClient.fetchOnusForPon(olt, ponIndex, fields)
            // Only this OLT changes, in the list as it is now, so adds, edits and removals made
            // during the SNMP call stay.
            val newOlts = _olts.value.map { o ->
                if (o.id != oltId) o else {
                    // A PON matches when ponIndex equals either its index or its rawIndex.
                    val newPons = o.pons.map { p ->
                        if (p.index != ponIndex && p.rawIndex != ponIndex) p
                        else {
                            val total = onus.size
                            // Online counts statuses equal to or containing online, ignoring case;
                            // offline does not contain that word. Example: online, Online and
                            // offline give total 3, online 2, offline 1.
                            val online = onus.count { onu -> onu.status.equals("online", true) || onu.status.contains("online", true) }
                            val offline = (total - online).coerceAtLeast(0)
                            p.copy(onuList = onus, total = total, online = online, offline = offline)
                        }
                    }
                    o.copy(pons = newPons)
                }
            }
            _olts.value = newOlts
            val existingPonMap = _ponLastPolled.value[oltId] ?: emptyMap()
            _ponLastPolled.value = _ponLastPolled.value + (oltId to (existingPonMap + (ponIndex to System.currentTimeMillis())))
            _oltLastPolled.value = _oltLastPolled.value + (oltId to System.currentTimeMillis())
            _oltErrorMap.value = _oltErrorMap.value + (oltId to null)
            // A background follow-up, fetchOnuOpticalInRange, fills missing RX power values for
            // this OLT.
            viewModelScope.launch(Dispatchers.IO) { fetchOnuOpticalInRange(oltId) }
        } catch (e: Exception) {
            // On failure the ONU list and timestamps stay as they were; only the error text
            // changes.
            _oltErrorMap.value = _oltErrorMap.value + (oltId to (e.message ?: "Error loading ONUs"))
        } finally {
            _oltLoadingMap.value = _oltLoadingMap.value + (oltId to false)
            val existing = _ponLoadingMap.value[oltId] ?: emptyMap()
            _ponLoadingMap.value = _ponLoadingMap.value + (oltId to (existing + (ponIndex to false)))
        }
    }

    // How long a polled PON list counts as fresh
    private val PON_LIST_TTL_MS = com.cms.nettik.snmp.SnmpConstants.PON_LIST_CACHE_TTL_MS

    /**
     * Polls one OLT in three steps, vendor, device scalars and PON list, each with its own error
     * handling; only a PON list failure sets the OLT's error text. A non-forced call returns when
     * the OLT is already loading.
     */
    suspend fun fetchPonsForOlt(oltId: String, force: Boolean) {
        val current = _olts.value
        val olt = current.firstOrNull { it.id == oltId } ?: return
        if (_oltLoadingMap.value[oltId] == true && !force) return
        _oltLoadingMap.value = _oltLoadingMap.value + (oltId to true)
        try {
            // ── Detect and cache vendor ────────────────────────────
            try {
                val vendor = snmpClient.detectVendor(olt.host, olt.community, olt.port)
                _oltVendorMap.value = _oltVendorMap.value + (oltId to vendor)
            } catch (_: Exception) {}
            // ── Fetch device scalars ──────────────────────────────
            try {
                // Scalars that fail to load become an empty map, leaving CPU and uptime at their
                // previous values.
                val d = try { snmpClient.fetchDeviceScalars(olt) } catch (_: Exception) { emptyMap() }
                d["uptime"]?.let { _oltUptimeMap.value = _oltUptimeMap.value + (oltId to it) }
                d["cpu"]?.let    { _oltCpuMap.value = _oltCpuMap.value + (oltId to it) }
            } catch (_: Exception) {}
            // PON snapshot
            try {
                val pons = snmpClient.fetchPonsForOlt(olt)
                // Only this OLT changes, in the list as it is now, so edits made to _olts during
                // the fetches stay.
                _olts.value = _olts.value.map { if (it.id == oltId) it.copy(pons = pons) else it }

                // Persist to database (background, best-effort), only while the OLT is still listed
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        // The OLT is looked up again when the write runs, so an OLT removed
                        // meanwhile is not written back.
                        _olts.value.find { it.id == oltId }?.let { storeOltAndPons(it, oltId, pons) }
                    } catch (_: Exception) { /* DB write is best-effort; SNMP poll still succeeded */ }
                }

                // Snapshot diff: compare old vs new PON ONU counts
                viewModelScope.launch {
                    // The old counts come from the list captured before polling, keyed by
                    // rawIndex.
                    val old = current.firstOrNull { it.id == oltId }?.pons?.associate { it.rawIndex to it.online } ?: emptyMap()
                    detectAndLogPonChanges(old, pons, oltId)
                }

                // Both the poll time and a null error mark this OLT as freshly loaded for
                // ensurePonsLoaded.
                _oltLastPolled.value = _oltLastPolled.value + (oltId to System.currentTimeMillis())
                _oltErrorMap.value = _oltErrorMap.value + (oltId to null)
            } catch (e: Exception) {
                _oltErrorMap.value = _oltErrorMap.value + (oltId to (e.message ?: "Error loading PONs"))
            }
        } finally {
            _oltLoadingMap.value = _oltLoadingMap.value + (oltId to false)
        }
    }
    // Logs each PON whose online ONU count changed since the previous poll.
    private fun detectAndLogPonChanges(old: Map<Int, Int>, pons: List<Pon>, oltId: String) {
        // PONs absent from the previous snapshot are skipped. Example: old {3 to 10} and a new PON
        // with rawIndex 3 and 8 online logs online 10 -> 8.
        for (pon in pons) {
            val before = old[pon.rawIndex] ?: continue
            if (before != pon.online) Log.i("MikroTikViewModel", "OLT $oltId ${pon.name}: online $before -> ${pon.online}")
        }
    }

    // Fills in the RX power of ONUs that were read without it, then keeps the OLT's ONUs in Room.
    private suspend fun fetchOnuOpticalInRange(oltId: String) {
        // Re-polls only PONs where at least one ONU lacks RX power, asking for the rxPower field
        // alone, and fills blanks by ONU id; values already present are kept and a failed poll
        // leaves the blanks.
        val olt = _olts.value.find { it.id == oltId } ?: return
        val pons = olt.pons.map { pon ->
            if (pon.onuList.none { it.rxPower.isBlank() }) pon else {
                val rx = try { snmpClient.fetchOnusForPon(olt, pon.rawIndex, setOf("rxPower")).associate { it.id to it.rxPower } } catch (_: Exception) { emptyMap() }
                pon.copy(onuList = pon.onuList.map { it.copy(rxPower = it.rxPower.ifBlank { rx[it.id] ?: "" }) })
            }
        }
        _olts.value = _olts.value.map { if (it.id == oltId) it.copy(pons = pons) else it }
        // The OLT's ONUs are handed to storeOnusForOlt after the list has been updated.
        storeOnusForOlt(oltId)
    }

    /**
     * Starts a PON load for the OLT unless its last poll is still within PON_LIST_TTL_MS
     * and force is not set. Failures of the load are ignored.
     */
    fun ensurePonsLoaded(oltId: String, force: Boolean = false) {
        val now = System.currentTimeMillis()
        val last = _oltLastPolled.value[oltId]
        // A poll exactly PON_LIST_TTL_MS old counts as stale.
        if (force || last == null || now - last >= PON_LIST_TTL_MS) {
            // The load runs in the background and its failures are ignored; force is passed on, so
            // a forced call also skips the already-loading check.
            viewModelScope.launch {
                try {
                    fetchPonsForOlt(oltId, force)
                } catch (_: Exception) {}
            }
        }
    }

    // Utility: fetch interface descriptions (IF-MIB) for OLT and store mapping
    suspend fun fetchIfDescrForOlt(oltId: String) {
        try {
            val olt = _olts.value.find { it.id == oltId } ?: return
            // ifDescr base OID
            val base = "1.3.6.1.2.1.2.2.1.2"
            // Walks ifDescr, the IF-MIB interface description column; each row's OID ends with the
            // interface index.
            val rows = snmpClient.snmpWalk(olt.host, olt.community, base, olt.port)
            // rows are (oid, value) where oid ends with .ifIndex
            val mapped = rows.mapNotNull { (oid, value) ->
                try {
                    // The last OID arc is the index; rows whose last arc is not a number are
                    // dropped.
                    val idx = oid.substringAfterLast('.') .toIntOrNull()
                    if (idx != null) idx to value else null
                } catch (e: Exception) {
                    null
                }
            }.sortedBy { it.first }
            // Replaces this OLT's entry only; other OLTs keep theirs.
            _oltIfDescrMap.value = _oltIfDescrMap.value + (oltId to mapped)
        } catch (e: Exception) {
            _oltErrorMap.value = _oltErrorMap.value + (oltId to (e.message ?: "Error reading IF-MIB"))
        }
    }

    // Perform SNMP walks for multiple vendor-specific OIDs and store raw results
    fun fetchSnmpWalksForOlt(oltId: String) {
        // Collects raw walks of standard system and interface columns plus one enterprise subtree
        // chosen by the detected vendor string; the loading flag is cleared in finally.
        viewModelScope.launch {
            try {
                // return@launch still runs the finally below, which writes false into the loading
                // map for this id.
                val olt = _olts.value.find { it.id == oltId } ?: return@launch
                // set loading
                _oltLoadingMap.value = _oltLoadingMap.value + (oltId to true)
                // detect vendor
                val vendor = try {
                    snmpClient.detectVendor(olt.host, olt.community, olt.port)
                } catch (e: Exception) {
                    "default"
                }

                try {
                    val roots = mutableListOf(
                        "1.3.6.1.2.1.1.1",    // sysDescr
                        "1.3.6.1.2.1.1.5",    // sysName
                        "1.3.6.1.2.1.2.2.1.2", // ifDescr
                        "1.3.6.1.2.1.2.2.1.6" // ifPhysAddress
                    )

                    // Vendor strings are compared exactly; any other value, including the
                    // "default" set on detection failure, adds no enterprise root.
                    when (vendor) {
                        "huawei" -> roots.add("1.3.6.1.4.1.2011") // common Huawei root
                        "zte" -> roots.add("1.3.6.1.4.1.3902")   // common ZTE root
                        "hsgq" -> roots.add("1.3.6.1.4.1.50224") // HSGQ root enterprise
                        else -> Unit
                    }

                    val collected = mutableListOf<Pair<String, String>>()
                    // distinct() drops a root listed twice; each root's failure is ignored and
                    // empty walks add nothing.
                    for (r in roots.distinct()) {
                        try {
                            val rows = snmpClient.snmpWalk(olt.host, olt.community, r, olt.port)
                            if (rows.isNotEmpty()) collected.addAll(rows)
                        } catch (e: Exception) {
                            // ignore per-root failures
                        }
                    }

                    // Rows from all roots are stored together in root order, replacing the
                    // previous walk.
                    _oltSnmpRaw.value = _oltSnmpRaw.value + (oltId to collected)
                } catch (e: Exception) {
                    _oltSnmpRaw.value = _oltSnmpRaw.value + (oltId to listOf("error" to (e.message ?: "err")))
                }
            } finally {
                _oltLoadingMap.value = _oltLoadingMap.value + (oltId to false)
            }
        }
    }

    // One-off reboot ONU action (placeholder)
    fun rebootOnu(oltId: String, onuId: String) {
        viewModelScope.launch {
            try {
                _oltActionEvents.emit("Reboot command sent to ONU $onuId (placeholder)")
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // One-off disable PON action (placeholder)
    fun disablePon(oltId: String, ponIndex: Int) {
        viewModelScope.launch {
            try {
                _oltActionEvents.emit("Disable PON $ponIndex on OLT $oltId (placeholder)")
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // ==================== ISP Name ====================
    fun saveIspName(name: String) {
        // Stored under isp_name; getIspName falls back to "Your ISP" when unset.
        prefs.edit().putString("isp_name", name).apply()
    }

    fun getIspName(): String = prefs.getString("isp_name", "Your ISP") ?: "Your ISP"

    // ==================== ISP Address ====================

    fun saveIspAddress(addr: String) {
        // Stored under isp_address; getIspAddress supplies a fixed sample text when unset.
        prefs.edit().putString("isp_address", addr).apply()
    }

    fun getIspAddress(): String = prefs.getString("isp_address", "Jl. Contoh No.1 — Kota, Negara") ?: "Jl. Contoh No.1 — Kota, Negara"

    // ==================== ISP Phone ====================

    fun saveIspPhone(phone: String) {
        // Stored under isp_phone; getIspPhone supplies a sample number when unset.
        prefs.edit().putString("isp_phone", phone).apply()
    }

    fun getIspPhone(): String = prefs.getString("isp_phone", "+62 812 3456 7890") ?: "+62 812 3456 7890"

    fun setLiveReportVersion(v: String) {
        // Only "v6", "v7" and "disabled" are accepted
        if (v != "v6" && v != "v7" && v != "disabled") return
        // Published before saving, so the next poll already uses the new version.
        _liveReportVersion.value = v
        prefs.edit().putString("live_report_version", v).apply()
    }

    fun setSelectedInterface(name: String?) {
        _selectedInterface.value = name
        // A null choice is stored as "", which init ignores as blank, so after a restart
        // fetchDashboardStats picks the first interface again.
        prefs.edit().putString("selected_interface", name ?: "").apply()
    }

    fun saveShowOltShortcut(enabled: Boolean) {
        // Updates the Compose state and the stored flag together.
        showOltShortcut = enabled
        prefs.edit().putBoolean("show_olt", enabled).apply()
    }

    /**
     * Loads saved routers, migrating the legacy single-router keys when no set exists yet. The
     * stored set has no order, so entries are sorted by their position in saved_routers_order.
     * Example: order "B\nA" with set {A, B} gives [B, A], and an entry missing from the order has
     * index -1 and sorts first. Entries that fail to parse are dropped.
     */
    private fun loadSavedRouters() {
        val set = prefs.getStringSet("saved_routers", null)
        if (set == null) {
            // Migrate single legacy config
            val host = prefs.getString("dnsname_hotspot", "") ?: ""
            // A legacy config with a blank host is not migrated, leaving the list empty.
            if (host.isNotBlank()) {
                val legacy = RouterConfig(
                    host = host,
                    port = prefs.getString("router_port", "8728") ?: "8728",
                    user = prefs.getString("router_user", "") ?: "",
                    pass = prefs.getString("router_pass", "") ?: "",
                    label = host
                )
                _savedRouters.value = listOf(legacy)
                prefs.edit().putStringSet("saved_routers", setOf(serializeRouter(legacy))).apply()
            }
        } else {
            val order = (prefs.getString("saved_routers_order", "") ?: "").split("\n")
            _savedRouters.value = set.sortedBy { order.indexOf(it) }.mapNotNull { deserializeRouter(it) }
        }
        // The saved index is restored without a range check; getSavedRouterConfig falls back to
        // legacy keys when it points past the list.
        _activeRouterIndex.value = prefs.getInt("active_router_index", 0)
    }

    private fun saveRouterList() {
        // Kept as a string set, so identical entries collapse into one; the list order is kept
        // beside it, since a set read back may come in any order.
        val serialized = _savedRouters.value.map { serializeRouter(it) }.toSet()
        // The order string joins the same serialized entries with newlines, so loadSavedRouters
        // can match them back.
        prefs.edit().putStringSet("saved_routers", serialized).putString("saved_routers_order", serialized.joinToString("\n")).apply()
    }

    /**
     * Fields joined with ||: RouterConfig(label="Main", host="r1", port="8728", user="u",
     * pass="p") becomes Main||r1||8728||u||p. A double bar inside the label is reduced to one
     * before joining.
     */
    private fun serializeRouter(r: RouterConfig): String =
        listOf(r.label.replace("||", "|"), r.host, r.port, r.user, r.pass).joinToString("||")

    /**
     * Positions follow serializeRouter: label, host, port, user, password; a missing position gets
     * "" or port 8728.
     */
    private fun deserializeRouter(s: String): RouterConfig? {
        return try {
            val p = s.split("||")
            RouterConfig(
                host = p.getOrNull(1) ?: "",
                port = p.getOrNull(2) ?: "8728",
                user = p.getOrNull(3) ?: "",
                pass = p.getOrNull(4) ?: "",
                label = p.getOrNull(0) ?: p.getOrNull(1) ?: ""
            )
        } catch (_: Exception) { null }
    }

    /**
     * A null or out-of-range index appends; the active index and the connection are left alone.
     */
    fun addOrUpdateRouter(index: Int?, router: RouterConfig) {
        val list = _savedRouters.value.toMutableList()
        if (index != null && index in list.indices) {
            list[index] = router
        } else {
            list.add(router)
        }
        _savedRouters.value = list
        saveRouterList()
    }

    fun removeRouter(index: Int) {
        val list = _savedRouters.value.toMutableList()
        if (index in list.indices) {
            list.removeAt(index)
            _savedRouters.value = list
            saveRouterList()
            // Clamps the active index into the shorter list: with 3 routers and index 2 active,
            // removing any one makes it 1; an empty list gives -1, raised to 0, and
            // connectToRouter then reads the legacy keys.
            val newIdx = _activeRouterIndex.value.coerceAtMost(list.size - 1).coerceAtLeast(0)
            _activeRouterIndex.value = newIdx
            prefs.edit().putInt("active_router_index", newIdx).apply()
            // Reconnects after every removal, even when the removed router was not the active one.
            connectToRouter()
        }
    }

    fun setActiveRouter(index: Int) {
        // Out-of-range indexes are ignored; a valid one is saved and triggers a reconnect.
        if (index in _savedRouters.value.indices) {
            _activeRouterIndex.value = index
            prefs.edit().putInt("active_router_index", index).apply()
            connectToRouter()
        }
    }

    // ── App Login ─────────────────────────────────────────────────────────────
    fun performAppLogin(user: String, pass: String): Boolean {
        val savedU = prefs.getString("app_user", "admin") ?: "admin"
        val savedP = prefs.getString("app_pass", "admin") ?: "admin"
        return if (user == savedU && pass == savedP) {
            // The logged-in flag is also stored through SessionManager, which isAppLoggedIn reads
            // at construction.
            isAppLoggedIn = true
            SessionManager.setLoggedIn(getApplication(), true)
            true
        } else false
    }

    /**
     * Writes the legacy single-router keys, then reconnects. Kotlin's apply returns the editor,
     * and the trailing apply() is Editor.apply, which saves; getSavedRouterConfig only uses these
     * keys when activeRouterIndex has no saved router.
     */
    fun saveRouterConfig(config: RouterConfig) = prefs.edit().apply {
        putString("dnsname_hotspot", config.host)
        putString("router_port",     config.port)
        putString("router_user",     config.user)
        putString("router_pass",     config.pass)
    }.apply().also { connectToRouter() }

    /**
     * Each field comes from the active saved router, falling back to the legacy keys and then to
     * "" or port 8728.
     */
    fun getSavedRouterConfig() = RouterConfig(
        host  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.host  ?: prefs.getString("dnsname_hotspot", "") ?: "",
        port  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.port  ?: prefs.getString("router_port", "8728") ?: "8728",
        user  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.user  ?: prefs.getString("router_user", "") ?: "",
        pass  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.pass  ?: prefs.getString("router_pass", "") ?: "",
        label = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.label ?: prefs.getString("dnsname_hotspot", "") ?: ""
    )

    /**
     * Stores the app credentials that performAppLogin compares against.
     */
    fun saveAppLogin(username: String, password: String) =
        prefs.edit().apply {
            putString("app_user",     username)
            putString("app_pass",     password)
        }.apply()

    /** Returns Pair(username, password), falling back to "admin" for unset values */
    fun getSavedAppLogin(): Pair<String, String> = Pair(
        prefs.getString("app_user", "admin") ?: "admin",
        prefs.getString("app_pass", "admin") ?: "admin"
    )

    /**
     * Removes the stored app credentials, so the defaults apply again.
     */
    fun clearAppLogin() =
        prefs.edit().apply {
            remove("app_user")
            remove("app_pass")
        }.apply()

    /**
     * Saves every ACS field in one editor and removes api_base in the same write; the WebSocket is
     * not opened or closed here.
     */
    fun saveAcsConfig(enabled: Boolean, host: String, port: String, protocol: String, username: String, password: String) {
        prefs.edit().apply {
            putBoolean("acs_enabled", enabled)
            putString("acs_host", host)
            putString("acs_port", port)
            putString("acs_protocol", protocol)
            putString("acs_user", username)
            putString("acs_pass", password)
            // Clear any stale api_base entry
            try { remove("api_base") } catch (_: Exception) {}
        }.apply()
        acsEnabled = enabled
    }

    fun getSavedAcsConfig(): AcsConfig {
        // Read fresh on every call, so edited settings apply to the next request. Defaults:
        // disabled, empty host, port 7557, protocol http, no credentials.
        return AcsConfig(
            enabled  = prefs.getBoolean("acs_enabled", false),
            host     = prefs.getString("acs_host", "") ?: "",
            port     = prefs.getString("acs_port", "7557") ?: "7557",
            protocol = prefs.getString("acs_protocol", "http") ?: "http",
            username = prefs.getString("acs_user", "") ?: "",
            password = prefs.getString("acs_pass", "") ?: ""
        )
    }

    suspend fun disableWanConnection(deviceId: String?, connectionIndex: Int, connectionType: String?): Pair<Boolean,String?> {
        return try {
            // Delegates to the package-level function of the same name on the IO dispatcher; a
            // null id or type is passed as "".
            withContext(Dispatchers.IO) {
                com.cms.nettik.disableWanConnection(connectionType ?: "", connectionIndex, this@MikroTikViewModel, deviceId ?: "")
            }
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    /**
     * Posts a connection_request task for the device; a 2xx reply gives (true, body), anything
     * else (false, "HTTP code: body"). Disabled ACS or a blank host returns before any request.
     */
    suspend fun summonDeviceViaApi(deviceId: String): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            if (cfg.host.isBlank()) return@withContext Pair(false, "ACS host empty")

            // Task endpoint: POST /devices/{id}/tasks?connection_request
            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            // The device id is URL-encoded into the path before /tasks?connection_request.
            val path = base.trimEnd(*charArrayOf()) + "/devices/" + java.net.URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"
            val url = URL(path)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            if (cfg.username.isNotBlank()) {
                val token = "${cfg.username}:${cfg.password}"
                val b64 = android.util.Base64.encodeToString(
                    token.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $b64")
            }
            conn.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("name", "connection_request").toString()
            conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
            // -1 stands for no readable status, for example when the connection failed after
            // writing.
            val code = try { conn.responseCode } catch (e: Exception) { -1 }
            // Falls back to the error stream when the response body can't be read
            val responseText = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            conn.disconnect()
            // Only 2xx counts as success, so -1 falls in the failure branch.
            return@withContext if (code in 200..299) Pair(true, responseText) else Pair(false, "HTTP $code: $responseText")
        }
    } catch (e: Exception) {
        Pair(false, e.message)
    }

    // verify ACS connectivity using provided config
    suspend fun testAcsConnection(config: AcsConfig): Pair<Boolean, String?> = try {
        // Uses the config passed in, not the saved one, and does not check its enabled flag;
        // success is any 2xx reply to GET /devices/, whose body is not read.
        withContext(Dispatchers.IO) {
            val base = "${config.protocol}://${config.host}:${config.port}"
            val devicesUrl = base.trimEnd('/') + "/devices/"
            val url = URL(devicesUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (config.username.isNotBlank()) {
                val token = "${config.username}:${config.password}"
                val b64 = android.util.Base64.encodeToString(
                    token.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $b64")
            }
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            if (code in 200..299) {
                conn.disconnect()
                return@withContext Pair(true, null)
            }
            // The error body is read only on failure and may be absent.
            val err = try { conn.errorStream?.bufferedReader()?.use { it.readText() } } catch (e: Exception) { null }
            conn.disconnect()
            return@withContext Pair(false, "HTTP $code: ${err ?: ""}")
        }
    } catch (e: Exception) {
        Pair(false, e.message)
    }

    // fetch list of devices from ACS using the saved config
    suspend fun fetchAcsDevices(): Pair<Boolean, List<String>> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, emptyList())
            if (cfg.host.isBlank()) return@withContext Pair(false, emptyList())
            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            val url = URL(base.trimEnd(*charArrayOf()) + "/devices/")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (cfg.username.isNotBlank()) {
                val token = "${cfg.username}:${cfg.password}"
                val b64 = android.util.Base64.encodeToString(token.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic $b64")
            }
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return@withContext Pair(false, listOf("HTTP $code"))
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // devices endpoint may return array of objects
            try {
                val arr = JSONArray(text)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    if (obj != null) {
                        val id = obj.optString("_id", obj.optString("DeviceID", obj.optString("name", obj.toString())))
                        list.add(id)
                    } else {
                        list.add(arr.optString(i))
                    }
                }
                return@withContext Pair(true, list)
            } catch (e: Exception) {
                // fallback: return raw text
                return@withContext Pair(true, listOf(text))
            }
        }
    } catch (e: Exception) {
        Pair(false, listOf(e.message ?: "error"))
    }

    suspend fun fetchAcsDevicesDetailed(): Pair<Boolean, List<AcsDeviceDetail>> = try {
        withContext(kotlinx.coroutines.Dispatchers.IO) {
        val cfg = getSavedAcsConfig()
        if (!cfg.enabled) return@withContext Pair(false, emptyList<AcsDeviceDetail>())
        if (cfg.host.isBlank()) { return@withContext Pair(false, emptyList<AcsDeviceDetail>()) }
        val url = java.net.URL("${cfg.protocol}://${cfg.host}:${cfg.port}".trimEnd(*charArrayOf()) + "/devices/")
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
            if (cfg.username.isNotBlank()) { val cred = "${cfg.username}:${cfg.password}"; val b64 = Base64.encodeToString(cred.toByteArray(Charsets.UTF_8), Base64.NO_WRAP); setRequestProperty("Authorization", "Basic $b64") }
            setRequestProperty("Accept", "application/json")
        }
        conn.connect()
        val code = conn.responseCode; val ok = code in 200..299
        if (!ok) { conn.disconnect(); return@withContext Pair(false, emptyList<AcsDeviceDetail>()) }
        val body = conn.inputStream.bufferedReader().use { it.readText() }; conn.disconnect()
        val out = mutableListOf<AcsDeviceDetail>()
        val arr = JSONArray(body)
        for (i in 0 until arr.length()) {
            val obj = arr.opt(i)
            if (obj is JSONObject) {
                // Basic identifiers - allow direct keys to be present
                val id = obj.optString("_id", obj.optString("DeviceID", obj.optString("name", "")))
                val pppoeUser = getVal(obj, "VirtualParameters.pppoeUsername").ifEmpty { getVal(obj, "VirtualParameters.pppoeUsername2") }
                var serial = getVal(obj, "VirtualParameters.getSerialNumber").ifEmpty { getVal(obj, "DeviceID.SerialNumber") }
                // try to find serial in flattened map under any key containing 'serial'
                if (serial.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        serial = findByKeyword(allVals, "serial","serialnumber","getserial")
                    } catch (_: Exception) {}
                }
                var gponMode = getVal(obj, "VirtualParameters.getponmode").ifEmpty { getVal(obj, "VirtualParameters.getPONMode") }
                if (gponMode.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        gponMode = findByKeyword(allVals, "ponmode")
                    } catch (_: Exception) {}
                }
                // Product class and last inform: try multiple device model paths and Events.Inform
                val productClass = firstNonEmpty(obj,
                    "DeviceID.ProductClass",
                    "DeviceID.productClass",
                    "InternetGatewayDevice.DeviceInfo.ProductClass",
                    "InternetGatewayDevice.DeviceInfo.ProductClass",
                    "Device.DeviceInfo.ProductClass",
                    "InternetGatewayDevice.DeviceInfo.Manufacturer")
                // try several possible inform key locations/key names
                var lastInform = firstNonEmpty(obj,
                    "_lastInform",
                    "Events.Inform",
                    "Events.inform",
                    "Events.Registered",
                    "Events.registered",
                    "LastInform")
                // WiFi - try multiple known paths and fallback to flattened search for SSID / password / active clients
                var ssid = firstNonEmpty(obj,
                    "VirtualParameters.SSID",
                    "VirtualParameters.SSID_ALL",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.SSID",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.SSID")
                if (ssid.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        ssid = findByKeyword(allVals, "ssid","wlan","wlanconfiguration")
                    } catch (_: Exception) {}
                }
                var wifiPass = firstNonEmpty(obj,
                    "VirtualParameters.WlanPassword",
                    "VirtualParameters.WlanPass",
                    "VirtualParameters.WlanPasswordR",
                    "InternetGatewayDevice.LANDevice.1.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.PreSharedKey.2.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.PreSharedKey.1.KeyPassphrase",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.PreSharedKey.1.KeyPassphrase")
                if (wifiPass.isEmpty()) {
                    try {
                        val allVals = flattenJsonValues(obj)
                        wifiPass = findByKeyword(allVals, "passphrase","keypass","wlanpassword","preshared")
                    } catch (_: Exception) {}
                }
                var activeWifi = firstNonEmpty(obj,
                    "VirtualParameters.activedevices",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.TotalAssociations",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.3.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.4.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.5.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.6.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.7.WLAN_AssociatedDeviceNumberOfEntries",
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.8.WLAN_AssociatedDeviceNumberOfEntries")
                // Optic - try multiple keys/variants
                var rxPower = getVal(obj, "VirtualParameters.RXPower").ifEmpty { getVal(obj, "VirtualParameters.RxPower") }
                var temp = getVal(obj, "VirtualParameters.gettemp").ifEmpty { getVal(obj, "VirtualParameters.Temperature") }
                // IP & PPPoE password
                var ip = getVal(obj, "VirtualParameters.pppoeIP").ifEmpty { getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress") }
                var pppoePass = getVal(obj, "VirtualParameters.pppoePassword").ifEmpty { getVal(obj, "VirtualParameters.pppoePass") }
                // PASSIVE WAN INFO (read-only) - WAN parameters
                var wanType = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANCommonInterfaceConfig.WANAccessType",
                    "VirtualParameters.WANType",
                    "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANCommonInterfaceConfig.WANAccessType")
                var wanStaticIP = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.ExternalIPAddress",
                    "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.ExternalIPAddress",
                    "Device.IP.Interface.1.IPv4Address.1.IPAddress",
                    "VirtualParameters.pppoeIP")
                var wanGateway = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DefaultGateway",
                    "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANIPConnection.*.DefaultGateway")
                var wanDNS = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.DNSServers",
                    "Device.DNS.UserDNSServers",
                    "InternetGatewayDevice.ManagementServer.DNS")
                // fallback: try flattened search for type, ip, gateway and dns fields if direct paths missed
                try {
                    val flat = flattenJsonValues(obj)
                    if (wanType.isBlank()) {
                        // looser matches like "wanaccess","wanaccesstype"
                        val t = findByKeyword(flat, "wanaccess","wanaccesstype","access")
                        if (t.isNotBlank()) wanType = t
                    }
                    if (wanStaticIP.isBlank()) {
                        val ipv = findByKeyword(flat, "externalip","externaladdress","ipaddress")
                        if (ipv.isNotBlank()) wanStaticIP = ipv
                    }
                    if (wanGateway.isBlank()) {
                        val g = findByKeyword(flat, "gateway","defaultgateway","wanGateway" )
                        if (g.isNotBlank()) wanGateway = g
                    }
                    if (wanDNS.isBlank()) {
                        val d = findByKeyword(flat, "dns", "dnsservers", "dnsserver")
                        if (d.isNotBlank()) wanDNS = d
                    }
                } catch (_: Exception) { }
                val wanVlan = firstNonEmpty(obj,
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANEthernetInterfaceConfig.VLANID",
                    "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.VLANID",
                    "InternetGatewayDevice.WANDevice.*.WANEthernetInterfaceConfig.VLANID",
                    "VirtualParameters.wanVlan",
                    "VirtualParameters.vlan")
                val wanEnabledStr = getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.Enable").ifEmpty {
                    getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANIPConnection.1.Enable")
                }
                val wanEnabled = (wanEnabledStr == "1" || wanEnabledStr.equals("true", ignoreCase = true))
                // TR-069
                var ipTr069 = getVal(obj, "VirtualParameters.IPTR069").ifEmpty { getVal(obj, "VirtualParameters.ManagementServer.ConnectionRequestURL") }

                val raw = obj.toString(2)

                // Determine online status: online if recent Inform or the device's own online flag
                var lastInformEpoch = 0L
                try { lastInformEpoch = parseTimeToEpochMs(lastInform) } catch (_: Exception) { lastInformEpoch = 0L }
                val nowMs = System.currentTimeMillis()
                val INFORM_THRESHOLD_MS = 5 * 60 * 1000L // 5 minutes
                val rxVal = parseFirstNumber(rxPower)
                val rxThresholdDbm = -25.0
                val rxStatus = rxVal?.compareTo(rxThresholdDbm)
                var objOnlineFlag = false
                try { objOnlineFlag = obj.optBoolean("_online", obj.optBoolean("online", false)) } catch (_: Exception) { objOnlineFlag = false }
                val activeClientsCount = try { activeWifi.toIntOrNull() ?: 0 } catch (_: Exception) { 0 }
                // Last 'Events.Registered' time, logged for diagnostics
                var lastRegistered = getVal(obj, "Events.Registered").ifEmpty { getVal(obj, "Events.registered") }
                var lastRegisteredEpoch = 0L
                try { lastRegisteredEpoch = parseTimeToEpochMs(lastRegistered) } catch (_: Exception) { lastRegisteredEpoch = 0L }
                // Uptime presence, logged for diagnostics
                val uptime = getVal(obj, "VirtualParameters.getdeviceuptime").ifEmpty { getVal(obj, "InternetGatewayDevice.DeviceInfo.UpTime") }
                val uptimeOK = uptime.isNotBlank()
                // gather any interface ip
                val anyIp = firstNonEmpty(obj, ip,
                        getVal(obj, "Device.IP.Interface.1.IPv4Address.1.IPAddress"),
                        getVal(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress"))
                val lastInformRecent = lastInformEpoch > 0 && nowMs - lastInformEpoch <= INFORM_THRESHOLD_MS
                val lastRegisteredRecent = lastRegisteredEpoch > 0 && nowMs - lastRegisteredEpoch <= INFORM_THRESHOLD_MS
                val isOnline = lastInformRecent || objOnlineFlag
                try { android.util.Log.d("", "ACS device=$id lastInform=$lastInform lastInformEpoch=$lastInformEpoch recentInform=$lastInformRecent lastRegistered=$lastRegistered recentRegistered=$lastRegisteredRecent uptimePresent=$uptimeOK anyInterfaceIp=$anyIp activeClientsCount=$activeClientsCount rxPower=$rxPower objOnlineFlag=$objOnlineFlag isOnline=$isOnline") } catch (_: Exception) {}
                val dto = AcsDeviceDetail(
                                deviceId = id,
                                pppoeUsername = pppoeUser,
                                pppoePassword = pppoePass,
                                serial = serial,
                                ponMode = gponMode,
                                productClass = productClass,
                                lastInform = lastInform,
                                lastInformEpoch = lastInformEpoch,
                                isOnline = isOnline,
                                ssid = ssid,
                                wifiPassword = wifiPass,
                                activeClients = activeWifi,
                                rxPower = rxPower,
                                temperature = temp,
                                pppoeIP = ip,
                                ipTr069 = ipTr069,
                                wanType = wanType,
                                wanStaticIP = wanStaticIP,
                                wanGateway = wanGateway,
                                wanDNS = wanDNS,
                                wanVlan = wanVlan,
                                wanEnabled = wanEnabled,
                                rawJson = raw
                            )
                out.add(dto)
            } else {
                // if returned primitive, try to use as id
                try {
                    val idStr = arr.optString(i)
                    if (idStr.isNotBlank()) out.add(AcsDeviceDetail(deviceId = idStr))
                } catch (_: Exception) {}
            }
        }
        Pair(true, out)
    }
    } catch (e: Exception) { Pair(false, emptyList()) }

    // get nested values from JSONObject by path, with tolerant fallbacks
    private fun getVal(objAny: Any?, path: String): String {
        if (objAny == null) return ""
        var cur: Any? = objAny
        val keys = path.split('.')
        for (k in keys) {
            cur = when (cur) {
                is JSONObject -> if (cur.has(k)) cur.opt(k) else return ""
                else -> return ""
            }
        }
        // If final is JSONObject, try common value keys and friendly join
        when (cur) {
            is JSONObject -> {
                val obj = cur
                val preferKeys = listOf("_value", "Value", "value")
                for (pk in preferKeys) if (obj.has(pk)) return obj.opt(pk)?.toString() ?: ""
                // if object contains internal/system keys that start with "_", treat as internal metadata and return empty
                val keysSet = ArrayList<String>()
                for (key in obj.keys()) keysSet.add(key)
                if (keysSet.isNotEmpty() && keysSet.all { it.startsWith("_") }) return ""
                val inner = keysSet.mapNotNull { kk ->
                    val v = obj.opt(kk); if (v == null || v is JSONObject || v is JSONArray) null else "$kk: $v"
                }
                if (inner.isNotEmpty()) return inner.joinToString(", ")
                return obj.toString()
            }
            is JSONArray -> {
                // join primitive array elements, fallback to array string
                return try {
                    val arr = cur
                    val elems = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val v = arr.opt(i)
                        // if any element is non-primitive, return full array string
                        if (v is JSONObject || v is JSONArray) return arr.toString()
                        elems.add(v?.toString() ?: "")
                    }
                    elems.joinToString(", ")
                } catch (_: Exception) { cur.toString() }
            }
            else -> return cur?.toString() ?: ""
        }
    }

    // Try to parse timestamp strings into epoch millis. Support ISO-8601, offsets, and simple epoch numeric strings.
    private fun parseTimeToEpochMs(s: String): Long {
        if (s.isBlank()) return 0L
        try { return java.time.Instant.parse(s).toEpochMilli() } catch (_: Exception) {}
        try { return java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
        try { return java.time.ZonedDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
        try {
            val num = s.all { it.isDigit() }
            if (num) { val l = s.toLong(); return if (s.length <= 10) l * 1000L else l }
        } catch (_: Exception) {}
        return 0L
    }

    // Extract the first number matched in the string, or null if none can be parsed
    private fun parseFirstNumber(s: String): Double? {
        try {
            val m = Regex("").find(s)
            if (m != null) return m.value.toDouble()
        } catch (_: Exception) {}
        return null
    }

    /**
     * Fetch device info from the ACS for a given deviceId.
     * Returns Pair(success, message).
     */
    suspend fun fetchAcsDeviceInfo(deviceId: String): Pair<Boolean, String> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")

            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            val encoded = URLEncoder.encode(JSONObject(mapOf("" to deviceId)).toString(), "UTF-8")
            val u = URL("${base.trimEnd(*charArrayOf())}/devices/?query=$encoded")

            val conn = u.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (cfg.username.isNotBlank()) {
                val auth = "${cfg.username}:${cfg.password}"
                val encodedAuth = android.util.Base64.encodeToString(auth.toByteArray(), android.util.Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic $encodedAuth")
            }
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = conn.responseCode.toString()
                conn.disconnect()
                return@withContext Pair(false, "HTTP $err")
            }
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            // ACS returns an array of devices; choose the first match
            try {
                val arr = org.json.JSONArray(resp)
                if (arr.length() == 0) return@withContext Pair(false, "Device not found")
                val obj = arr.optJSONObject(0) ?: return@withContext Pair(false, "Invalid device JSON")

                // Friendly fields
                val pppoe = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.pppoeUsername").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.pppoeUsername2") }
                val sn = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.getSerialNumber").ifBlank { this@MikroTikViewModel.jsonValue(obj, "DeviceID.SerialNumber") }
                val pon = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.getponmode").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.getPONMode") }
                val model = this@MikroTikViewModel.jsonValue(obj, "DeviceID.ProductClass").ifBlank { this@MikroTikViewModel.jsonValue(obj, "DeviceID.productClass") }
                val lastInform = this@MikroTikViewModel.jsonValue(obj, "Events.Inform").ifBlank { this@MikroTikViewModel.jsonValue(obj, "Events.inform") }
                val ssid = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.SSID").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.SSID_ALL") }
                val active = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.activedevices").ifBlank { this@MikroTikViewModel.jsonValue(obj, "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.TotalAssociations") }
                val rxPower = this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.RXPower").ifBlank { this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.RxPower") }
                val temperature = arrayOf(this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.gettemp"), this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.Temperature")).firstOrNullNonBlank()
                var pppoeIp = arrayOf(
                    this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.pppoeIP"),
                    this@MikroTikViewModel.jsonValue(obj, "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.WANPPPConnection.1.ExternalIPAddress"),
                    this@MikroTikViewModel.jsonValue(obj, "InternetGatewayDevice.WANDevice.*.WANConnectionDevice.*.WANPPPConnection.*.ExternalIPAddress"),
                    this@MikroTikViewModel.jsonValue(obj, "Device.IP.Interface.1.IPv4Address.1.IPAddress")
                ).firstOrNullNonBlank()
                val tr069Ip = arrayOf(this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.IPTR069"), this@MikroTikViewModel.jsonValue(obj, "VirtualParameters.ManagementServer.ConnectionRequestURL")).firstOrNullNonBlank()

                // Build concise human-readable summary
                val sb = StringBuilder()
                sb.appendLine("Device ID: $deviceId")
                if (pppoe.isNotBlank()) sb.appendLine("PPPoE Username: $pppoe")
                if (sn.isNotBlank()) sb.appendLine("Serial Number: $sn")
                if (pon.isNotBlank()) sb.appendLine("${pon}")
                if (model.isNotBlank()) sb.appendLine("Product Class: $model")
                if (lastInform.isNotBlank()) sb.appendLine("Last Inform: $lastInform")
                if (ssid.isNotBlank()) sb.appendLine("SSID: $ssid")
                if (active.isNotBlank()) sb.appendLine("Active Clients: $active")
                if (rxPower.isNotBlank()) sb.appendLine("RX Power: $rxPower")
                if (temperature.isNotBlank()) sb.appendLine("Temperature: $temperature")
                if (pppoeIp.isNotBlank()) sb.appendLine("${pppoeIp}")
                if (tr069Ip.isNotBlank()) sb.appendLine("${tr069Ip}")

                sb.appendLine("\nRaw JSON:")
                sb.append(obj.toString(2))

                return@withContext Pair(true, sb.toString())
            } catch (e: Exception) {
                // If parsing fails, return raw response
                return@withContext Pair(true, resp)
            }
        }
    } catch (e: Exception) {
        Pair(false, e.message ?: "error")
    }

    private fun jsonValue(obj: Any?, path: String): String {
        if (obj == null) return ""
        var cur: Any? = obj
        val parts = path.split('.')
        for (p in parts) {
            if (cur is JSONObject && cur.has(p)) {
                cur = cur.opt(p)
            } else return ""
        }
        // cur may be JSONObject like {"_value": "..."} or primitive
        if (cur is JSONObject && cur.has("_value")) {
            return cur.opt("_value")?.toString() ?: ""
        }
        return cur?.toString() ?: ""
    }

    // Helper to find first non-blank string
    private fun Array<String>.firstOrNullNonBlank(): String {
        for (s in this) if (s.isNotBlank() && s != "") return s
        return ""
    }

    /**
     * Fetch raw ACS device record.
     * Returns Pair(success, body) where body is the server response body, or an error message on failure.
     */
    suspend fun fetchAcsDeviceRaw(deviceId: String): Pair<Boolean, String> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
            val query = URLEncoder.encode(JSONObject(mapOf("_id" to deviceId)).toString(), "UTF-8")
            val urlStr = base.trimEnd('/') + "/devices/?query=" + query
            val url = URL(urlStr)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                if (cfg.username.isNotBlank()) {
                    val credentials = "${cfg.username}:${cfg.password}"
                    val auth = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                    setRequestProperty("Authorization", "Basic $auth")
                }
                setRequestProperty("Accept", "application/json")
            }

            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return@withContext Pair(false, "HTTP $code")
            }

            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            Pair(true, body)
        }
    } catch (e: Exception) {
        Pair(false, e.message ?: "error")
    }

        suspend fun setDeviceParameters(deviceId: String, parameterValues: Map<String, String>): Pair<Boolean, String?> {
            // Runs on the IO dispatcher and tries the object, pair and associative request formats in turn
            return try {
                withContext(Dispatchers.IO) {
                    val cfg = getSavedAcsConfig()
                    if (!cfg.enabled) {
                        return@withContext Pair(false, "ACS disabled")
                    }
                    val endpoint = "${cfg.protocol}://${cfg.host}:${cfg.port}".trimEnd('/') +
                        "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"

                    // Format 1: list of {name, value} objects
                    val rootObj = JSONObject()
                    rootObj.put("name", "setParameterValues")
                    val arrObj = JSONArray()
                    for ((key, value) in parameterValues) {
                        val item = JSONObject()
                        item.put("name", key)
                        item.put("value", toTypedValue(value))
                        arrObj.put(item)
                    }
                    rootObj.put("parameterValues", arrObj)
                    val payloadObj = rootObj.toString()
                    val (code1, resp1) = doPost(endpoint, cfg, payloadObj)
                    if (code1 in 200..299) {
                        Log.d("MikroTikViewModel", "ACS setParameterValues success (format: objects) code=$code1")
                        viewModelScope.launch { refreshAcsDevice(deviceId) }
                        return@withContext Pair(true, resp1)
                    }
                    Log.d("MikroTikViewModel", "ACS setParameterValues failed (objects) code=$code1 resp=${resp1.take(1024)}")

                    // Format 2: list of [name, value] pairs
                    val rootArrForm = JSONObject()
                    rootArrForm.put("name", "setParameterValues")
                    val arrPairs = JSONArray()
                    for ((key, value) in parameterValues) {
                        val item = JSONArray()
                        item.put(key)
                        item.put(toTypedValue(value))
                        arrPairs.put(item)
                    }
                    rootArrForm.put("parameterValues", arrPairs)
                    val payloadArr = rootArrForm.toString()
                    val (code2, resp2) = doPost(endpoint, cfg, payloadArr)
                    if (code2 in 200..299) {
                        Log.d("MikroTikViewModel", "ACS setParameterValues success (format: pairs) code=$code2")
                        viewModelScope.launch { refreshAcsDevice(deviceId) }
                        return@withContext Pair(true, resp2)
                    }
                    Log.d("MikroTikViewModel", "ACS setParameterValues failed (pairs) code=$code2 resp=${resp2.take(1024)}")

                    // Format 3: associative object name -> value
                    try {
                        val rootMap = JSONObject()
                        rootMap.put("name", "setParameterValues")
                        val mapObj = JSONObject()
                        for ((key, value) in parameterValues) {
                            mapObj.put(key, toTypedValue(value))
                        }
                        rootMap.put("parameterValues", mapObj)
                        val payloadMap = rootMap.toString()
                        val (code3, resp3) = doPost(endpoint, cfg, payloadMap)
                        if (code3 in 200..299) {
                            Log.d("MikroTikViewModel", "ACS setParameterValues success (format: associative) code=$code3")
                            viewModelScope.launch { refreshAcsDevice(deviceId) }
                            return@withContext Pair(true, resp3)
                        }
                        Log.d("MikroTikViewModel", "ACS setParameterValues failed (associative) code=$code3 resp=${resp3.take(1024)}")
                        val lastCode = if (code2 != -1) code2 else code1
                        val lastResp = if (resp2.isNotBlank()) resp2 else resp1
                        if (lastCode == -1) {
                            Pair(false, lastResp)
                        } else {
                            Pair(false, "HTTP $lastCode: $lastResp")
                        }
                    } catch (e: Exception) {
                        val lastCode = if (code2 != -1) code2 else code1
                        val lastResp = if (resp2.isNotBlank()) resp2 else resp1
                        Pair(false, e.message ?: if (lastCode != -1) "HTTP $lastCode: $lastResp" else lastResp)
                    }
                }
            } catch (e: Exception) {
                Pair(false, e.message)
            }
        }
        private fun doPost(endpoint: String, cfg: AcsConfig, payload: String): Pair<Int, String> {
            val url = java.net.URL(endpoint)
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.doOutput = true

            // Basic auth only when a username is configured
            if (cfg.username.isNotBlank()) {
                val auth = Base64.encodeToString(
                    "${cfg.username}:${cfg.password}".toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                conn.setRequestProperty("Authorization", "Basic $auth")
            }
            conn.setRequestProperty("Content-Type", "application/json")
            android.util.Log.d("MikroTikViewModel", "ACS POST payload: ${payload.take(1024)}")
            conn.outputStream.use { os ->
                os.write(payload.toByteArray(Charsets.UTF_8))
            }

            val code = try { conn.responseCode } catch (_: Exception) { -1 }
            val resp = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                try {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: Exception) { "" }
            }
            try { conn.disconnect() } catch (_: Exception) {}
            android.util.Log.d("MikroTikViewModel", "ACS POST to $endpoint -> code=$code resp=${resp.take(2048)}")
            return Pair(code, resp)
        }

        // Converts a string to Boolean, Long or Double when it parses as one; otherwise keeps the string
        private fun toTypedValue(v: String): Any {
            return try {
                if (v.equals("true", true)) return true
                if (v.equals("false", true)) return false
                // Long is tried before Double so "42" stays the integer 42 rather than 42.0; "1.5"
                // becomes 1.5. Text that a number would not give back unchanged ("0123", "1e3")
                // stays text.
                v.toLongOrNull()?.takeIf { it.toString() == v }?.let { return it }
                v.toDoubleOrNull()?.takeIf { it.toString() == v }?.let { return it }
                v
            } catch (_: Exception) { v }
        }

    suspend fun addWanConfig(deviceId: String, connectionIndex: Int, connectionType: String, connectionName: String?, parameters: Map<String, Any?>): Pair<Boolean, String?> {
            return try {
                withContext(Dispatchers.IO) {
                    com.cms.nettik.addWanConfig(connectionIndex, connectionType, connectionName, parameters, this@MikroTikViewModel, deviceId)
                }
            } catch (e: Exception) {
                Pair(false, e.message)
            }
        }

    /**
     * addWanBridge(deviceId, preferredIndex, parameters)
     * - Fetches device, inspects WANConnectionDevice indices, picks preferred index if free, otherwise the first free index
     * - Sends addObject(WANConnectionDevice), re-reads the device to find the created index,
     * then sets the provided parameters and enables the connection (Enable=1)
     * - Returns Pair(true, "Created WAN connection at index N") or Pair(false, "error")
     */
    suspend fun addWanBridge(deviceId: String, preferredIndex: Int?, parameters: Map<String, Any?>): Pair<Boolean, String?> {
        return try {
            withContext(Dispatchers.IO) {
                val cfg = getSavedAcsConfig()
                if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
                val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"

                // fetch device raw to examine existing WANConnectionDevice indices
                val (fok, fbody) = fetchAcsDeviceRaw(deviceId)
                if (!fok) return@withContext Pair(false, "Failed to fetch device info: $fbody")

                // detect existing indices under InternetGatewayDevice.WANDevice.1.WANConnectionDevice
                val found = mutableSetOf<Int>()
                // The body may be a JSON array or a single object. If neither parses, deviceJson is null
                // and no indices are collected, so every slot counts as free.
                val deviceJson = try { JSONArray(fbody) } catch (e: Exception) { try { JSONObject(fbody) } catch (ee: Exception) { null } }
                try { collectWanIndices(found, deviceJson) } catch (_: Exception) {}

                // policy: always determine index to create via addObject; then inspect device again to determine which index was created

                // addObject(WANConnectionDevice) only
                val maxIndex = 32
                // predicted slot, used when the created index cannot be detected afterwards
                var chosen = if (preferredIndex != null && preferredIndex in 1..maxIndex && !found.contains(preferredIndex)) {
                    preferredIndex
                } else {
                    // pick smallest free inside 1..maxIndex
                    var c = 1
                    while (c <= maxIndex && found.contains(c)) c++
                    if (c > maxIndex) return@withContext Pair(false, "No available WANConnectionDevice slots")
                    c
                }

                // perform addObject
                val connUrl = base.trimEnd('/') + "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"
                val parentPath = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice"
                val addObj = JSONObject()
                addObj.put("name", "addObject")
                addObj.put("objectName", parentPath)
                val (codeAdd, respAdd) = postTask(connUrl, cfg, addObj.toString())
                if (codeAdd !in 200..299) return@withContext Pair(false, "addObject failed: HTTP $codeAdd: $respAdd")

                // Now re-check device to find actually created index (wait briefly)
                try { Thread.sleep(2000) } catch (_: Exception) {}
                val (fok2, fbody2) = fetchAcsDeviceRaw(deviceId)
                if (!fok2) return@withContext Pair(false, "Failed to refresh device info after addObject: $fbody2")
                val foundAfter = mutableSetOf<Int>()
                val deviceJsonAfter = try { JSONArray(fbody2) } catch (e: Exception) { try { JSONObject(fbody2) } catch (ee: Exception) { null } }
                try { collectWanIndicesAfter(foundAfter, deviceJsonAfter) } catch (_: Exception) {}
                // find difference (new index) - assume the smallest new index
                val newIndexCandidates = foundAfter.subtract(found)
                if (newIndexCandidates.isNotEmpty()) {
                    chosen = newIndexCandidates.minOrNull() ?: chosen
                }

                val newIndex = chosen
                // determine connection type from provided parameters (ConnectionType) or username/password presence
                val ctype = run {
                    val requestedType = (parameters["ConnectionType"]?.toString() ?: parameters["connectionType"]?.toString())
                    if (!requestedType.isNullOrBlank()) {
                        val lower = requestedType.lowercase()
                        if (lower.contains("ppp")) "ppp" else "ip"
                    } else {
                        val uname = parameters["Username"] as? String
                        val pword = parameters["Password"] as? String
                        if (uname.isNullOrBlank() && pword.isNullOrBlank()) "ip" else "ppp"
                    }
                }
                val nameVal = (parameters["Name"] as? String)

                val (okAddParams, respParams) = addWanConfig(deviceId, newIndex, ctype, nameVal, parameters)
                if (!okAddParams) return@withContext Pair(false, "Failed to set parameters: $respParams")

                // Ensure enabled
                val enableParams = mutableMapOf<String,String>()
                val basePath = if (ctype == "ppp") "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$newIndex.WANPPPConnection.1" else "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.$newIndex.WANIPConnection.1"
                enableParams["$basePath.Enable"] = "1"
                val (okEn, respEn) = setDeviceParameters(deviceId, enableParams)
                if (!okEn) return@withContext Pair(false, "Failed to enable connection: $respEn")

                Pair(true, "Created WAN connection at index $newIndex")
            }
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    // Helper: collect WANConnectionDevice indices from parsed device object (before addObject)
    private fun collectWanIndices(found: MutableSet<Int>, obj: Any?) {
        try {
            if (obj is org.json.JSONObject) {
                val cand = obj.optJSONObject("InternetGatewayDevice")?.optJSONObject("WANDevice")?.optJSONObject("1")?.optJSONObject("WANConnectionDevice")
                if (cand != null) {
                    val keys = cand.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        try { k.toIntOrNull()?.let { found.add(it) } } catch (_: Exception) {}
                    }
                }
            } else if (obj is org.json.JSONArray) {
                for (i in 0 until obj.length()) {
                    val e = obj.opt(i)
                    collectWanIndices(found, e)
                }
            }
        } catch (_: Exception) {}
    }

    // Helper to post task to the ACS tasks endpoint
    private fun postTask(endpoint: String, cfg: AcsConfig, payload: String): Pair<Int, String> {
        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.doOutput = true
        if (cfg.username.isNotBlank()) {
            val creds = "${cfg.username}:${cfg.password}".toByteArray()
            val basic = Base64.encodeToString(creds, Base64.NO_WRAP)
            conn.setRequestProperty("Authorization", "Basic $basic")
        }
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { os -> os.write(payload.toByteArray(Charsets.UTF_8)) }
        val code = try { conn.responseCode } catch (ex: Exception) { -1 }
        val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (ex: Exception) { try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" } catch (e2: Exception) { "" } }
        try { conn.disconnect() } catch (_: Exception) {}
        return Pair(code, resp)
    }

    // Helper: collect WANConnectionDevice indices from parsed device object (after addObject)
    private fun collectWanIndicesAfter(found: MutableSet<Int>, obj: Any?) {
        try {
            if (obj is org.json.JSONObject) {
                val cand = obj.optJSONObject("InternetGatewayDevice")?.optJSONObject("WANDevice")?.optJSONObject("1")?.optJSONObject("WANConnectionDevice")
                if (cand != null) {
                    val keys = cand.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        try { k.toIntOrNull()?.let { found.add(it) } } catch (_: Exception) {}
                    }
                }
            } else if (obj is org.json.JSONArray) {
                for (i in 0 until obj.length()) {
                    val e = obj.opt(i)
                    collectWanIndicesAfter(found, e)
                }
            }
        } catch (_: Exception) {}
    }

    private fun cleanGenieAcsDataAny(data: Any?): Any? {
        try {
            when (data) {
                is org.json.JSONObject -> {
                    val newObj = org.json.JSONObject()
                    val keys = data.keys()
                    val internalKeys = listOf("_object", "_writable", "_timestamp", "_type", "_instance")
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (key !in internalKeys) {
                            val value = data.opt(key)
                            val cleanedValue = cleanGenieAcsDataAny(value)
                            if (cleanedValue != null) {
                                newObj.put(key, cleanedValue)
                            }
                        }
                    }
                    return newObj
                }
                is org.json.JSONArray -> {
                    val newArr = org.json.JSONArray()
                    for (i in 0 until data.length()) {
                        val value = data.opt(i)
                        val cleanedValue = cleanGenieAcsDataAny(value)
                        newArr.put(cleanedValue)
                    }
                    return newArr
                }
                else -> return data
            }
        } catch (_: Exception) { return data }
    }

    suspend fun checkWanDevice(deviceId: String): WanScanResult {
        val (ok, body) = fetchAcsDeviceRaw(deviceId)
        if (!ok) throw Exception("Failed to fetch device: $body")

        var item: JSONObject? = null
        val arr = try { JSONArray(body) } catch (_: Exception) { null }
        if (arr != null && arr.length() > 0) item = try { arr.getJSONObject(0) } catch (_: Exception) { null }
        if (item == null) item = try { JSONObject(body) } catch (_: Exception) { null }

        val deviceIdObj = item?.optJSONObject("_deviceId")
        val product = deviceIdObj?.optString("_ProductClass")
        val manufacturer = deviceIdObj?.optString("_Manufacturer")
        val detectedPrefix = detectPrefixFromJson(item)
        val vendor = if (!manufacturer.isNullOrBlank()) manufacturer else detectedPrefix ?: "unknown"

        val igd = item?.optJSONObject("InternetGatewayDevice")
        val wanDevices = igd?.optJSONObject("WANDevice")
        val ipConnKeys = mutableListOf<String>()
        val pppConnKeys = mutableListOf<String>()
        val nextIpSlots = mutableListOf<String>()
        val nextPppSlots = mutableListOf<String>()
        // Indices of connection devices that carry at least one IP or PPP connection
        val usedConnDevices = mutableListOf<Int>()

        if (wanDevices != null) {
            val wKeys = wanDevices.keys()
            while (wKeys.hasNext()) {
                val wKey = wKeys.next()
                val wObj = wanDevices.optJSONObject(wKey) ?: continue
                val wcDevices = wObj.optJSONObject("WANConnectionDevice") ?: continue
                
                val wcKeys = wcDevices.keys()
                while (wcKeys.hasNext()) {
                    val wcKey = wcKeys.next()
                    val wcObj = wcDevices.optJSONObject(wcKey) ?: continue
                    
                    val currentDeviceIpIndices = mutableListOf<Int>()
                    val currentDevicePppIndices = mutableListOf<Int>()

                    if (wcObj.has("WANIPConnection")) {
                        val ipObj = wcObj.optJSONObject("WANIPConnection")
                        val ipKeys = ipObj!!.keys()
                        while (ipKeys.hasNext()) {
                            val idx = ipKeys.next()
                            val num = idx.toIntOrNull() ?: 0
                            currentDeviceIpIndices.add(num)
                            ipConnKeys.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANIPConnection.$idx")
                        }
                    }
                    
                    if (wcObj.has("WANPPPConnection")) {
                        val pppObj = wcObj.optJSONObject("WANPPPConnection")
                        val pppKeys = pppObj!!.keys()
                        while (pppKeys.hasNext()) {
                            val idx = pppKeys.next()
                            val num = idx.toIntOrNull() ?: 0
                            currentDevicePppIndices.add(num)
                            pppConnKeys.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANPPPConnection.$idx")
                        }
                    }

                    // Next PPP Slot Logic: Check if we need to increment WANConnectionDevice or WANPPPConnection index
                    if (currentDeviceIpIndices.isNotEmpty() && currentDevicePppIndices.isEmpty()) {
                        // Device has only IP connections: suggest the first PPP slot on it
                        nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANPPPConnection.1")
                    } else if (currentDevicePppIndices.isNotEmpty()) {
                        // Scenario: Device already has PPP. Increment PPP index.
                        val maxPpp = currentDevicePppIndices.maxOrNull() ?: 0
                        nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANPPPConnection.${maxPpp + 1}")
                    }
                    
                    // Next IP Slot Logic
                    if (currentDeviceIpIndices.isNotEmpty()) {
                        val maxIp = currentDeviceIpIndices.maxOrNull() ?: 0
                        nextIpSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.$wcKey.WANIPConnection.${maxIp + 1}")
                    }

                    if (currentDeviceIpIndices.isEmpty() && currentDevicePppIndices.isEmpty()) continue
                    usedConnDevices.add(wcKey.toIntOrNull() ?: 0)
                }

                // Also suggest a new WANConnectionDevice after the highest used one (or .1 if none is used)
                if (usedConnDevices.isNotEmpty()) {
                    val maxConn = usedConnDevices.maxOrNull() ?: 0
                    nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.${maxConn + 1}.WANPPPConnection.1")
                } else {
                    nextPppSlots.add("InternetGatewayDevice.WANDevice.$wKey.WANConnectionDevice.1.WANPPPConnection.1")
                }
            }
        }

        nextPppSlots.sortWith(
            compareBy(
                { slot -> Regex("WANConnectionDevice\\.(\\d+)").find(slot)?.groupValues?.get(1)?.toIntOrNull() ?: 999 },
                { slot -> Regex("WANPPPConnection\\.(\\d+)").find(slot)?.groupValues?.get(1)?.toIntOrNull() ?: 999 }
            )
        )

        return WanScanResult(
                deviceId = deviceId,
                productClass = product,
                parameterPrefix = detectedPrefix,
                vendor = vendor,
                wanIPConnections = ipConnKeys,
                wanPPPConnections = pppConnKeys,
                availableSlots = mapOf(
                    "wanIPConnections" to nextIpSlots,
                    "wanPPPConnections" to nextPppSlots
                )
        )
    }

    private fun detectPrefixFromJson(j: JSONObject?): String? {
        if (j == null) return null
        try {
            if (j.has("InternetGatewayDevice")) {
                val igd = j.optJSONObject("InternetGatewayDevice")
                if (igd != null) {
                    val prefixes = listOf("X_CT-COM","X_ZTE","X_CMCC","X_HW","X_FH","X_ALU-COM")
                    for (p in prefixes) if (igd.has(p)) return p
                    val wan = igd.optJSONObject("WANDevice")
                    wan?.let {
                        val keys = it.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            val wd = it.optJSONObject(k)
                            val wcd = wd?.optJSONObject("WANConnectionDevice")
                            wcd?.let { cd ->
                                val kk = cd.keys()
                                while (kk.hasNext()) {
                                    val conn = cd.optJSONObject(kk.next())
                                    conn?.let { c ->
                                        val cks = c.keys()
                                        while (cks.hasNext()) {
                                            val ck = cks.next()
                                            if (ck.startsWith("X_") || ck.startsWith("X-")) return ck.split(".")[0]
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }

    suspend fun checkGponEpon(deviceId: String): Pair<Boolean, String> {
        val (ok, body) = fetchAcsDeviceRaw(deviceId)
        if (!ok) return Pair(false, "Failed to fetch device: $body")

        var item: JSONObject? = null
        val arr = try { JSONArray(body) } catch (_: Exception) { null }
        if (arr != null && arr.length() > 0) item = try { arr.getJSONObject(0) } catch (_: Exception) { null }
        if (item == null) item = try { JSONObject(body) } catch (_: Exception) { null }

        val wanDevices = item?.optJSONObject("InternetGatewayDevice")?.optJSONObject("WANDevice")
            ?: return Pair(false, "No WANDevice data")

        val tech = detectTechnology(wanDevices)
        return Pair(true, tech)
    }

    private fun detectTechnology(wanDevices: JSONObject): String {
        try {
            val wKeys = wanDevices.keys()
            while (wKeys.hasNext()) {
                val wKey = wKeys.next()
                val wObj = wanDevices.optJSONObject(wKey) ?: continue
                val wcDevices = wObj.optJSONObject("WANConnectionDevice") ?: continue

                val wcKeys = wcDevices.keys()
                while (wcKeys.hasNext()) {
                    val wcKey = wcKeys.next()
                    val wcObj = wcDevices.optJSONObject(wcKey) ?: continue
                    if (wcObj.has("X_CT-COM_WANEponLinkConfig") || hasLinkConfig(wcObj, "X_CT-COM_WANEponLinkConfig")) return "EPON"
                    if (wcObj.has("X_CT-COM_WANGponLinkConfig") || hasLinkConfig(wcObj, "X_CT-COM_WANGponLinkConfig")) return "GPON"
                }
            }
        } catch (_: Exception) {}
        return "UNKNOWN"
    }

    private fun hasLinkConfig(wcObj: JSONObject, key: String): Boolean {
        val ipObj = wcObj.optJSONObject("WANIPConnection") ?: return false
        return ipObj.keys().asSequence().any { ipObj.optJSONObject(it)?.has(key) == true }
    }

    /**
     * Add WAN PPPoE connection (convenience wrapper around addWanBridge)
     */
    suspend fun addWanPpp(deviceId: String?, preferredIndex: Int? = null, parameters: Map<String, Any?>): Pair<Boolean, String?> {
        try {
            val username = parameters["Username"]?.toString() ?: ""
            val password = parameters["Password"]?.toString() ?: ""
            if (username.isBlank() || password.isBlank()) return Pair(false, "Username and Password required for PPPoE")
            val p = parameters.toMutableMap()
            p["ConnectionType"] = ""
            return addWanBridge(deviceId ?: return Pair(false, "No device selected"), preferredIndex, p)
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    /**
     * Delete a TR-069 WAN config
     */
    suspend fun deleteWanConfig(
        deviceId: String?,
        connectionIndex: Int,
        connectionType: String?,
        connectionName: String?,
        serviceList: String?,
        confirmTr069Delete: Boolean = false
    ): Pair<Boolean, String?> {
        try {
            return withContext(Dispatchers.IO) {
                com.cms.nettik.deleteWanConfig(
                    connectionIndex,
                    connectionType ?: "",
                    connectionName,
                    serviceList,
                    confirmTr069Delete,
                    this@MikroTikViewModel,
                    deviceId!!
                )
            }
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    suspend fun rebootDevice(deviceId: String): Pair<Boolean, String?> {
        try {
            return withContext(Dispatchers.IO) {
                val cfg = getSavedAcsConfig()
                if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
                val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
                val url = java.net.URL(base.trimEnd(*charArrayOf()) + "/devices/" + java.net.URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                if (cfg.username.isNotBlank()) {
                    val basic = "${cfg.username}:${cfg.password}".toByteArray().let { b -> android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP) }
                    conn.setRequestProperty("Authorization", "Basic $basic")
                }
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    put("name", "reboot")
                }.toString()
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { "" }
                conn.disconnect()
                if (code in 200..299) Pair(true, resp) else Pair(false, "HTTP $code: $resp")
            }
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    suspend fun factoryResetDevice(deviceId: String): Pair<Boolean, String?> {
        try {
            return withContext(Dispatchers.IO) {
                val cfg = getSavedAcsConfig()
                if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
                val base = "${cfg.protocol}://${cfg.host}:${cfg.port}"
                val url = java.net.URL(base.trimEnd(*charArrayOf()) + "/devices/" + java.net.URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                if (cfg.username.isNotBlank()) {
                    val basic = "${cfg.username}:${cfg.password}".toByteArray().let { b -> android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP) }
                    conn.setRequestProperty("Authorization", "Basic $basic")
                }
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    put("name", "factoryReset")
                }.toString()
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { "" }
                conn.disconnect()
                if (code in 200..299) Pair(true, resp) else Pair(false, "HTTP $code: $resp")
            }
        } catch (e: Exception) {
            return Pair(false, e.message)
        }
    }

    suspend fun deleteDevice(deviceId: String): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            val base = cfg.protocol + "://" + cfg.host + ":" + cfg.port
            val urlStr = base.trimEnd('/') + "/devices/" + URLEncoder.encode(deviceId, "UTF-8")
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (cfg.username.isNotBlank()) {
                val up = cfg.username + ":" + cfg.password
                val token = Base64.encodeToString(up.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic " + token)
            }
            conn.connect()
            val code = conn.responseCode
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" }
            conn.disconnect()
            if (code in 200..299) Pair(true, text) else Pair(false, "HTTP $code: $text")
        }
    } catch (e: Exception) { Pair(false, e.message) }

    // Short names ("ssid", "wifiPass", ...) are first expanded to the device's TR-069 paths.
    suspend fun setDeviceParametersForDevice(deviceId: String, selectedDevice: AcsDeviceDetail?, params: Map<String, String>): Pair<Boolean, String?> =
        expandDeviceParameters(params, deviceId)

    suspend fun setDeviceParametersForDevice(
        deviceId: String,
        deviceName: String,
        simpleParams: Map<String, String>
    ): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            val cfg = getSavedAcsConfig()
            if (!cfg.enabled) return@withContext Pair(false, "ACS disabled")
            val base = cfg.protocol + "://" + cfg.host + ":" + cfg.port
            val urlStr = base.trimEnd('/') + "/devices/" + URLEncoder.encode(deviceId, "UTF-8") +
                "/tasks?connection_request"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            if (cfg.username.isNotBlank()) {
                val up = cfg.username + ":" + cfg.password
                val token = Base64.encodeToString(up.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic " + token)
            }
            // One [name, value, type] triple per parameter
            val values = JSONArray()
            for ((name, value) in simpleParams) {
                values.put(JSONArray().put(name).put(value).put("xsd:string"))
            }
            val body = JSONObject().put("name", "setParameterValues").put("parameterValues", values)
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" }
            conn.disconnect()
            if (code in 200..299) Pair(true, text) else Pair(false, "HTTP $code: $text")
        }
    } catch (e: Exception) { Pair(false, e.message) }

    suspend fun updateWifiConfig(
        deviceId: String,
        wifiSsid: String,
        wifiPassword: String?,
        wlanIndex: Int = 1,
        securityMode: String = "WPA2PSK"
    ): Pair<Boolean, String?> = try {
        withContext(Dispatchers.IO) {
            // The chosen WLAN; a null password leaves the device's passphrase as it is.
            val params = mapOf(
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.$wlanIndex.SSID" to wifiSsid,
                "InternetGatewayDevice.LANDevice.1.WLANConfiguration.$wlanIndex.BeaconType" to securityMode
            ) + listOfNotNull(wifiPassword?.let { "InternetGatewayDevice.LANDevice.1.WLANConfiguration.$wlanIndex.PreSharedKey.1.KeyPassphrase" to it })
            setDeviceParametersForDevice(deviceId, deviceId, params)
        }
    } catch (e: Exception) { Pair(false, e.message) }

    /**
     * Returns full ACS device detail for a given device.
     */
    suspend fun getAcsDeviceDetail(deviceId: String): Pair<Boolean, AcsDeviceDetail?> =
        try {
            withContext(Dispatchers.IO) {
                val (ok, raw) = fetchAcsDeviceRaw(deviceId)
                if (!ok) return@withContext Pair(false, null)
                var detail: AcsDeviceDetail? = null
                try {
                    detail = parseAcsDeviceRawToDetail(raw)
                } catch (e: Exception) {
                }
                if (detail == null) Pair(false, null) else Pair(true, detail)
            }
        } catch (e: Exception) {
            Pair(false, null)
        }


    /**
     * Fetch ACS devices from a configured ACS base URL (Basic Auth when provided).
     * A JSON array body is parsed item by item; any other body is parsed as a single device.
     */
    suspend fun fetchAcsDevicesPaged(limit: Int, skip: Int): Pair<Boolean, List<AcsDeviceDetail>> {
        return try {
            withContext(Dispatchers.IO) { val cfg = getSavedAcsConfig()

                if (!cfg.enabled) return@withContext Pair(false, emptyList())

                if (cfg.host.isBlank()) return@withContext Pair(false, emptyList())

                val endpoint = "${cfg.protocol}://${cfg.host}:${cfg.port}"
                        .trimEnd('/') + "/devices/?limit=${limit}&skip=${skip}"

                val url = java.net.URL(endpoint)
                val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    if (cfg.username.isNotBlank()) {
                        val auth = "${cfg.username}:${cfg.password}"
                        val basic = android.util.Base64.encodeToString(
                            auth.toByteArray(Charsets.UTF_8),
                            android.util.Base64.NO_WRAP
                        )
                        setRequestProperty("Authorization", "Basic $basic")
                    }
                    setRequestProperty("Accept", "application/json")
                }

                conn.connect()
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    return@withContext Pair(false, emptyList())
                }

                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                val out = mutableListOf<AcsDeviceDetail>()

                try {
                    val arr = org.json.JSONArray(body)
                    for (i in 0 until arr.length()) {
                        val item = arr.opt(i)
                        val raw = when (item) {
                            is org.json.JSONObject -> item.toString()
                            is org.json.JSONArray -> item.toString()
                            else -> item?.toString() ?: ""
                        }

                        val dto = try {
                            parseAcsDeviceRawToDetail(raw)
                        } catch (_: Exception) {
                            null
                        }

                        if (dto != null) {
                            out.add(dto)
                        } else if (raw.isNotBlank()) {
                            out.add(AcsDeviceDetail(raw))
                        }
                    }
                } catch (e: Exception) {
                    val dto = try {
                        parseAcsDeviceRawToDetail(body)
                    } catch (_: Exception) {
                        null
                    }
                    if (dto != null) out.add(dto)
                }

                Pair(true, out)
      }
            } catch (_: Exception) { Pair(false, emptyList()) }
        }
    
    /**
     * Chunked fetch helper that returns devices and used for incremental loading.
     */
    suspend fun fetchAcsDevicesChunked(
        skip: Int = 0,
        chunkSize: Int = 50
    ): Pair<Boolean, List<AcsDeviceDetail>> {
        // Simply delegate to the paged implementation - caller can manage skip increments
        return fetchAcsDevicesPaged(chunkSize, skip)
    }
    
    /**
     * Orchestrator for incremental loads: fetches a chunk, merges new devices into
     * the internal `_acsDevices` StateFlow (dedupes by deviceId), and returns
     * success/failure and an error message if any.
     */
    suspend fun loadMoreAcsDevicesChunk(
        skip: Int = 0,
        chunkSize: Int = 50
    ): Pair<Boolean, String?> {
        return try {
            withContext(Dispatchers.IO) { val (ok, list) = fetchAcsDevicesChunked(skip, chunkSize)

                if (!ok) return@withContext Pair(false, "Failed to fetch chunk")

                // Merge deduplicating by deviceId
                try {
                    val current = _acsDevices.value.toMutableList()
                    val existingIds = current.map { it.deviceId}.toMutableSet()

                    for (d in list) {
                        if (!existingIds.contains(d.deviceId)) {
                            current.add(d)
                            existingIds.add(d.deviceId)
                   }
                    }
                    _acsDevices.value = current
                } catch (_: Exception) {}

                Pair(true, null)
      }
            } catch (e: Exception) { 
                Pair(false, e.message)
            }
        }
    /**
     * Public helper to reset ACS device list before a fresh paged load.
     */
    fun clearAcsDevices() {
        try {
            _acsDevices.value = emptyList()
        } catch (_: Exception) {
        }
    }
    
    suspend fun updateWanConfig(
        deviceId: String,
        connectionIndex: Int,
        connectionType: String,
        parameters: Map<String, Any>
    ): Pair<Boolean, String?> {
        return try {
            withContext(Dispatchers.IO) { setWanConnectionParameters(
                    connectionIndex,
                    connectionType,
                    parameters,
                    deviceId
                ) }
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    /**
     * Advanced summon through the ACS API.
     */
    suspend fun summonDeviceAdvanced(deviceId: String): Pair<Boolean, String?> {
        return try {
            val (ok, resp) = summonDeviceViaApi(deviceId)
            if (ok) Pair(true, "Device summon submitted") else Pair(false, resp)
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    suspend fun testConnection(host: String, port: Int, user: String, pass: String): Pair<Boolean, String?> {
        return try {
            // A client of its own, so the test leaves the live session alone.
            val client = MikroTikClient()
            val success = client.connect(host, port, user, pass)
            val error = if (!success) client.lastError else null
            client.disconnect()
            Pair(success, error)
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    fun connectToRouter() {
        if (isConnecting) return // Prevent double connection

        val config = getSavedRouterConfig()
        if (config.host.isEmpty()) return

        pollingJob?.cancel()
        
        isConnecting = true
        viewModelScope.launch {
            _reconnectEvent.emit("Mencoba koneksi ke ${config.host}...")
        }

        viewModelScope.launch {
            isRefreshing = true
            isLoading = true
            try {
                val port = config.port.toIntOrNull() ?: 8728
                val success = client.connect(config.host, port, config.user, config.pass)
                if (success) {
                    isConnected = true
                    errorMessage = null
                    
                    // Load stats and active users before polling starts
                    fetchDashboardStats()
                    fetchActiveUsers()
                    
                    startDataPolling()
                } else {
                    errorMessage = client.lastError
                    isConnected = false
                }
            } catch (e: Exception) {
                isConnected = false
                errorMessage = e.message
            } finally {
                isLoading = false
                isRefreshing = false
                isConnecting = false
            }
        }
    }

    fun refreshData() {
        if (!isConnected) {
            connectToRouter()
            return
        }
        viewModelScope.launch {
            isRefreshing = true
            // Refresh only stats and active users
            fetchDashboardStats()
            fetchActiveUsers()
            isRefreshing = false
        }
    }

    private suspend fun fetchAllData() {
        try {
            fetchDashboardStats()
            fetchActiveUsers()
            fetchHotspotUsers()
            fetchPPPoEUsers()
            fetchProfiles()
            fetchIpPools()
            fetchExpiringPppUsers()
            fetchLogs()
            
            // Live report is skipped when disabled
            if (_liveReportVersion.value == "disabled") return
            
            try {
                fetchLiveReport()
            } catch (e: Exception) {
                // Ignore report errors in background sync
            }
        } catch (e: Exception) {
            Log.e("MikroTik", "Fetch Error: ${e.message}")
        }
    }

    // Reads the scheduler entries and splits PPP users into expiring-soon and overdue lists.
    suspend fun fetchExpiringPppUsers() {
        val result = try {
            client.execute("/system/scheduler/print")
        } catch (_: Exception) { return }

        val expiring = mutableListOf<Pair<String, String>>()
        val overdue  = mutableListOf<Pair<String, String>>()

        try {
            val onevents: List<String> = result
                .mapNotNull { it["on-event"] }

            val today = java.time.LocalDate.now()

            for (onevent in onevents) {
                val payload = PppUtils.parseSchedulerOnevent(onevent) ?: continue
                val user     = payload.name ?: continue
                val endDate  = payload.endDate.takeIf { it.isNotBlank() } ?: continue

                val normalizedEnd = endDate.replaceFirstChar { if (it.isLowerCase()) it.titlecase(java.util.Locale.ENGLISH) else it.toString() }
                val parsed = try {
                    java.time.LocalDate.parse(normalizedEnd, java.time.format.DateTimeFormatter.ofPattern("MMM/dd/yyyy", java.util.Locale.ENGLISH))
                } catch (_: Exception) {
                    try {
                        java.time.LocalDate.parse(endDate, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                    } catch (_: Exception) { null }
                }

                if (parsed != null) {
                    val daysUntil = java.time.temporal.ChronoUnit.DAYS.between(today, parsed).toInt()
                    if (daysUntil < 0) {
                        overdue.add(Pair(user, endDate))
                    } else if (daysUntil in 0..3) {
                        expiring.add(Pair(user, endDate))
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure here leaves both published lists unchanged.
            return
        }

        try {
            val sortFmt = java.time.format.DateTimeFormatter.ofPattern("MMM/dd/yyyy", java.util.Locale.ENGLISH)
            _expiringSoonPpp.value = expiring.sortedWith(compareBy { java.time.LocalDate.parse(it.second, sortFmt) })
        } catch (_: Exception) {
            try { _expiringSoonPpp.value = expiring } catch (_: Exception) { return }
        }

        try { _overduePpp.value = overdue } catch (_: Exception) { }
    }

    // Polls the router every 3 s while connected; slower data is refreshed every Nth tick.
    private fun startDataPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            var tick = 0
            while (isConnected) {
                try {
                    fetchDashboardStats()
                    fetchActiveUsers()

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
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // A restarted poller cancels this one; the connection is not at fault.
                    throw e
                } catch (e: Exception) {
                    isConnected = false
                    errorMessage = e.message
                    try { client.disconnect() } catch (_: Exception) {}
                    break
                }

                tick++
                kotlinx.coroutines.delay(3_000)
            }
        }
    }

    suspend fun fetchDashboardStats() {
        val sysRes = client.execute("/system/resource/print")
        val interfacesRaw = client.execute("/interface/print")
        val healthRaw = client.execute("/system/health/print")

        val relevantTypes = listOf("ether", "sfp", "vlan", "bridge", "wlan")
        val relevantInterfaces = interfacesRaw.filter { it["type"] in relevantTypes }

        // Build the per-interface traffic entries
        val formattedTraffic = relevantInterfaces.map { iface ->
            val ifaceName = iface["name"] ?: "unknown"
            val currentRx = iface["rx-byte"]?.toLongOrNull() ?: 0L
            val currentTx = iface["tx-byte"]?.toLongOrNull() ?: 0L

            // Byte delta since the previous 3 second polling cycle
            val lastRx = lastRxBytes[ifaceName] ?: currentRx
            val lastTx = lastTxBytes[ifaceName] ?: currentTx

            val calculatedRxBytes = (currentRx - lastRx).coerceAtLeast(0)
            val calculatedTxBytes = (currentTx - lastTx).coerceAtLeast(0)

            // Bytes per second over the 3s polling interval, converted to bits per second
            val currentRxBps = calculatedRxBytes / 3f * 8f
            val currentTxBps = calculatedTxBytes / 3f * 8f

            // Update memory tracking tracker
            lastRxBytes[ifaceName] = currentRx
            lastTxBytes[ifaceName] = currentTx

            // Log Graph Point Arrays (Download RX Trace)
            val rxHistList = trafficHistory.getOrPut(ifaceName) { mutableListOf() }
            
            // SMOOTHING: Apply EMA (Exponential Moving Average) to reduce spiky jumps
            // A weight of 0.6 on the previous point keeps it smooth but still responsive
            val alpha = 0.6f
            val smoothedRx = if (rxHistList.isNotEmpty()) {
                rxHistList.last() * alpha + (1 - alpha) * currentRxBps
            } else currentRxBps

            rxHistList.add(smoothedRx)
            if (rxHistList.size > 40) rxHistList.removeAt(0)

            // Log Graph Point Arrays (Upload TX Trace)
            val txHistList = trafficHistoryTx.getOrPut(ifaceName) { mutableListOf() }
            
            val smoothedTx = if (txHistList.isNotEmpty()) {
                txHistList.last() * alpha + (1 - alpha) * currentTxBps
            } else currentTxBps

            txHistList.add(smoothedTx)
            if (txHistList.size > 40) txHistList.removeAt(0)

            InterfaceTraffic(
                name = ifaceName,
                rx = currentRx,
                tx = currentTx,
                historyRx = rxHistList.toList(),
                historyTx = txHistList.toList(),
                isRunning = iface["running"] == "true",
                disabled = iface["disabled"] == "true"
            )
        }

        if (sysRes.isNotEmpty()) {
            val res = sysRes[0]
            val healthData = if (healthRaw.isNotEmpty() && (healthRaw[0].containsKey("name") && healthRaw[0].containsKey("value"))) {
                healthRaw.mapNotNull { map -> map["name"]?.trim()?.let { name -> name to (map["value"] ?: "") } }.toMap()
            } else healthRaw.getOrNull(0) ?: emptyMap()

            var voltageFormatted: String? = null
            // Try exact key 'voltage', or new-format where 'name' == 'voltage' then use 'value'
            val voltRaw = healthData["voltage"] ?: healthData["value"].takeIf { healthData["name"] == "voltage" }
            if (voltRaw != null) {
                try {
                    val numMatch = Regex("[-+]?[0-9]+(?:[.,][0-9]+)?").find(voltRaw)?.value
                    val normalized = numMatch?.replace(',', '.')
                    val numeric = normalized?.toDoubleOrNull()
                    if (numeric != null) {
                        val voltFinal = if (kotlin.math.abs(numeric) > 1000.0) numeric / 1000.0 else numeric
                        // If value is effectively an integer (within small epsilon), show whole number
                        if (kotlin.math.abs(voltFinal % 1.0) < 0.05) {
                            voltageFormatted = voltFinal.toInt().toString()
                        } else {
                            // show one decimal with dot separator
                            voltageFormatted = String.format(Locale.US, "%.1f", voltFinal)
                        }
                    }
                } catch (_: Exception) {
                    voltageFormatted = null
                }
            }

            val archName = res["architecture-name"] ?: res["architecture"] ?: res["platform"] ?: "unknown"
            val cpuCount = res["cpu-count"] ?: res["cpu-counts"] ?: res["processor-count"] ?: "1"
            val cpuCountInt = cpuCount.toIntOrNull() ?: 1

            fun formatCpuFreq(rawFreq: String?): String? {
                if (rawFreq.isNullOrBlank()) return "--"
                return try {
                    // Bersihkan karakter selain angka dan titik desimal
                    val cleanVal = rawFreq.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 0.0

                    when {
                        // Jika nilai sangat besar (biasanya berupa Kilo Hertz atau Hertz murni)
                        cleanVal > 100_000 -> String.format("%.2f GHz", cleanVal / 1_000_000)
                        cleanVal > 1_000 -> String.format("%.0f MHz", cleanVal) // Sudah dalam Mega Hertz
                        cleanVal > 10 -> String.format("%.0f MHz", cleanVal) // Sudah dalam Mega Hertz
                        else -> "${cleanVal} Unit"
                    }
                } catch (e: Exception) {
                    "--"
                }
            }

            val cpuFreqKeys = listOf("cpu-frequency", "cpu-frequency-mhz", "cpu-frequency-khz", "cpu-frequency-hz", "cpu-frequency-ghz", "cpu-freq", "cpu-speed", "cpu")
            val cpuFreqDisplay = cpuFreqKeys
                .mapNotNull { res[it] }
                .firstOrNull()
                .let { formatCpuFreq(it) } ?: "--"

            _dashboardStats.value = DashboardStats(
                uptime = formatMikrotikUptime(res["uptime"] ?: "0s"),
                cpuLoad = "${res["cpu-load"] ?: "0"}%",
                freeMemory = formatBytesShort(res["free-memory"]?.toLongOrNull() ?: 0L),
                totalMemory = formatBytesShort(res["total-memory"]?.toLongOrNull() ?: 0L),
                freeHdd = formatBytesShort(res["free-hdd-space"]?.toLongOrNull() ?: 0L),
                totalHdd = formatBytesShort(res["total-hdd-space"]?.toLongOrNull() ?: 0L),
                version = res["version"] ?: res["platform"] ?: "-",
                architecture = archName,
                cpuCount = cpuCountInt,
                cpuFrequency = cpuFreqDisplay,
                boardName = res["board-name"] ?: "unknown",
                temperature = healthData["temperature"]?.let { "${it}°C" } ?: "--",
                voltage = voltageFormatted ?: "--",
                activeHotspot = _activeUsers.value.count { it.service == "Hotspot" },
                activePPPoE = _activeUsers.value.count { it.service == "PPPoE" },
                traffic = formattedTraffic
            )

            // Default active tracking interface state configuration
            if (_selectedInterface.value == null || formattedTraffic.none { it.name == _selectedInterface.value }) {
                _selectedInterface.value = formattedTraffic.firstOrNull()?.name
            }
        }
    }

    private fun formatBytesShort(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        val kb = 1024L
        val mb = kb * 1024L
        val gb = mb * 1024L

        return when {
            bytes >= gb -> String.format("%.1f GB", bytes.toDouble() / gb.toDouble())
            else -> String.format("%d MB", bytes / mb)
        }
    }

    // Format CPU frequency from heterogeneous router string representations to a concise label
    private fun formatCpuFreq(raw: String?): String? {
        if (raw == null || raw.isBlank()) return null
        val s = raw.trim()
        // Try to extract a numeric component
        val m = Regex("[-+]?[0-9]+(?:[.,][0-9]+)?").find(s)?.value?.replace(',', '.')
        val num = m?.toDoubleOrNull()
        return if (num != null) {
            val lower = s.lowercase()
            when {
                lower.contains("ghz") -> String.format(java.util.Locale.US, "%.2f GHz", num)
                lower.contains("mhz") -> {
                    if (num >= 1000.0) String.format(java.util.Locale.US, "%.2f GHz", num / 1000.0)
                    else String.format(java.util.Locale.US, "%d MHz", num.toInt())
                }
                lower.contains("khz") -> {
                    val vmhz = num / 1000.0
                    if (vmhz >= 1000.0) String.format(java.util.Locale.US, "%.2f GHz", vmhz / 1000.0)
                    else String.format(java.util.Locale.US, "%.1f MHz", vmhz)
                }
                lower.contains("hz") -> {
                    val mhz = num / 1_000_000.0
                    if (mhz >= 1.0) String.format(java.util.Locale.US, "%.2f MHz", mhz)
                    else String.format(java.util.Locale.US, "%.3f MHz", mhz)
                }
                else -> {
                    if (num >= 1000.0) String.format(java.util.Locale.US, "%.2f GHz", num / 1000.0)
                    else String.format(java.util.Locale.US, "%d MHz", num.toInt())
                }
            }
        } else s
    }

    suspend fun fetchActiveUsers() {
        val hsActive = client.execute("/ip/hotspot/active/print")
        val pppActive = client.execute("/ppp/active/print")

        val availableUsers = hsActive.map {
            ActiveUser(it[".id"] ?: "", it["user"] ?: "", it["address"] ?: "", it["uptime"] ?: "", "Hotspot")
        } + pppActive.map {
            ActiveUser(it[".id"] ?: "", it["name"] ?: "", it["address"] ?: "", it["uptime"] ?: "", "PPPoE")
        }
        _activeUsers.value = availableUsers
    }

    suspend fun fetchHotspotCookies() {
        try {
            val res = client.execute("/ip/hotspot/cookie/print")
            _hotspotCookies.value = res.map {
                HotspotCookie(
                    it[".id"] ?: "",
                    it["user"] ?: "",
                    it["host"] ?: "",
                    // prefer explicit MAC field if present; fallback to 'host'
                    it["mac-address"] ?: it["mac"] ?: it["host"] ?: "",
                    it["expires"] ?: "",
                    it["uptime"] ?: ""
                )
            }
        } catch (_: Exception) {}
    }

    suspend fun fetchIpPools() {
        val pools = client.execute("/ip/pool/print")
        _ipPools.value = (listOf("none") + pools.mapNotNull { it["name"] }).distinct()
    }

    suspend fun fetchHotspotServers() {
        try {
            val srv = client.execute("/ip/hotspot/print")
            val names = srv.mapNotNull { it["name"] }.distinct()
            _hotspotServers.value = if (names.isEmpty()) listOf("all") else names
        } catch (_: Exception) {
            // keep previous
        }
    }

    // Builds username and password pairs, registers them on the router,
    // waits for them to appear in the user list and then reports the result.
    fun generateHotspotUsers(
        qty: Int,
        server: String,
        userMode: String,
        userLength: Int,
        prefix: String,
        charMode: String, // lower, upper, upplow, num, mix, mix1, mix2
        profile: String,
        timelimit: String,
        datalimit: Long,
        unitMultiplier: Long,
        comment: String
    ): Job {
        return viewModelScope.launch {
            isLoading = true
            try {
                val finalDataLimit: Long = datalimit * unitMultiplier
                val digits = "0123456789"
                val upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                val lower = "abcdefghijklmnopqrstuvwxyz"
                val users = mutableListOf<Pair<String, String>>()
                val aMap = mapOf(3 to 1, 4 to 2, 5 to 2, 6 to 3, 7 to 3, 8 to 4)
                val rng = java.security.SecureRandom().asKotlinRandom()

                fun randOf(len: Int, pool: String): String = (1..len).map { pool[rng.nextInt(pool.length)] }.joinToString("")

                for (i in 1..qty) {
                    var uname = ""
                    var passwd = ""
                    if (userMode == "up") {
                        val unameLen = userLength
                        val passLen = maxOf(1, unameLen)
                        uname = when (charMode) {
                            "lower" -> randOf(unameLen, lower)
                            "upper" -> randOf(unameLen, upper)
                            "upplow" -> randOf(unameLen, lower + upper)
                            "num" -> randOf(unameLen, digits)
                            "mix" -> randOf(unameLen, digits + lower + upper)
                            "mix1" -> randOf(unameLen, digits + upper)
                            "mix2" -> randOf(unameLen, digits + lower + upper)
                            else -> randOf(unameLen, lower)
                        }
                        passwd = randOf(passLen, digits)
                        uname = prefix + uname
                    } else {
                        val r = aMap[userLength] ?: 0
                        val shuf = (userLength - r).coerceAtLeast(1)
                        val isLetterCase = listOf("lower", "upper", "upplow").contains(charMode)
                        var base = ""; var ppart = ""
                        if (isLetterCase) {
                            base = when (charMode) {
                                "lower" -> randOf(userLength, lower)
                                "upper" -> randOf(userLength, upper)
                                "upplow" -> randOf(userLength, lower + upper)
                                else -> randOf(userLength, lower)
                            }
                        } else {
                            base = when (charMode) {
                                "lower" -> randOf(shuf, lower)
                                "upper" -> randOf(shuf, upper)
                                "upplow" -> randOf(shuf, lower + upper)
                                "num" -> randOf(shuf, digits)
                                "mix" -> randOf(shuf, digits + lower)
                                "mix1" -> randOf(shuf, digits + upper)
                                "mix2" -> randOf(shuf, digits + lower + upper)
                                else -> randOf(shuf, lower)
                            }
                            var appendLen = 2
                            when (userLength) {
                                3 -> {appendLen = 1}
                                4,5 -> {appendLen = 2}
                                6,7 -> {appendLen = 3}
                                8 -> {appendLen = 4}
                            }
                            ppart = randOf(appendLen, digits)
                            when (charMode) {
                                "num" -> {
                                    when (userLength) {
                                        3 -> {appendLen = userLength - 0}
                                        4 -> {appendLen = userLength - 0}
                                        5 -> {appendLen = userLength - 0}
                                        6 -> {appendLen = userLength - 0}
                                        7 -> {appendLen = userLength - 0}
                                        8 -> {appendLen = userLength - 0}
                                    }
                                    ppart = randOf(appendLen, digits)
                                    base = ""
                                }
                                "mix" -> {
                                    ppart = randOf(userLength, digits + lower)
                                    base = ""
                                }
                                "mix1" -> {
                                    ppart = randOf(userLength, digits + upper)
                                    base = ""
                                }
                                "mix2" -> {
                                    ppart = randOf(userLength, digits + lower + upper)
                                    base = ""
                                }
                            }
                        }
                        val unameJoined = base + ppart
                        uname = prefix + unameJoined
                        passwd = uname
                    }
                    users.add(uname to passwd)
                }

                val datePart = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM.dd.yy"))
                val rndPart = String.format("%03d", rng.nextInt(100, 1000))
                val voucherComment = if (comment.isBlank()) "$userMode-$rndPart-$datePart-" else "$userMode-$rndPart-$datePart-$comment"
                
                val profsFull = try { client.execute("/ip/hotspot/user/profile/print", listOf("?name=$profile")) } catch (_: Exception) { emptyList() }
                val pOnLogin = profsFull.firstOrNull()?.get("on-login") ?: ""
                val pPrice = pOnLogin.split(",").getOrNull(2) ?: ""
                val pValidity = pOnLogin.split(",").getOrNull(3) ?: ""
                val pSPrice = pOnLogin.split(",").getOrNull(4) ?: ""
                val pLock = pOnLogin.split(",").getOrNull(6) ?: ""

                val informasi = "$voucherComment|~$profile~$pValidity~$pPrice!$pSPrice~$timelimit~$finalDataLimit~$pLock"
                try {
                    val tempDir = java.io.File(getApplication<Application>().filesDir, "voucher")
                    if (!tempDir.exists()) tempDir.mkdirs()
                    val tempFile = java.io.File(tempDir, "temp.php")
                    val encoded = android.util.Base64.encodeToString(informasi.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
                    val content = "<?php \$genu=\"" + encoded + "\";?>"
                    tempFile.writeText(content)
                } catch (e: Exception) {
                }

                val createdUsers = mutableListOf<String>()
                _hotspotGenerateProgress.value = 0
                _hotspotGenerateTotal.value = users.size
                isGeneratingHotspot = true
                for ((u, p) in users) {
                    val params = mutableListOf<String>()
                    if (server.trim().isNotBlank()) params.add("=server=$server")
                    params.add("=name=$u")
                    params.add("=password=$p")
                    params.add("=profile=$profile")
                    if (timelimit.isNotBlank()) params.add("=limit-uptime=$timelimit")
                    if (finalDataLimit > 0) params.add("=limit-bytes-total=$finalDataLimit")
                    try {
                        params.add("=comment=$voucherComment")
                    } catch (e: Exception) {
                        if (comment.isNotBlank()) params.add("=comment=$comment")
                    }
                    try {
                        client.execute("/ip/hotspot/user/add", params)
                        createdUsers.add(u)
                        _hotspotGenerateProgress.value = _hotspotGenerateProgress.value + 1
                    } catch (e: Exception) {
                        // A user that could not be added counts as failed in the summary
                    }
                }
                
                // Wait for the added users to appear in the hotspot users list
                isHotspotLoading = true
                var allCreatedVisible = false
                var attempts = 0
                while (attempts++ < 12) {
                    try {
                        fetchHotspotUsers()
                        val currentNames = _hotspotUsers.value.map { it.name }
                        if (createdUsers.all { it in currentNames }) { allCreatedVisible = true; break }
                    } catch (e: Exception) {
                    }
                    delay(500)
                }
                val successCount = createdUsers.size
                val failedCount = users.size - successCount
                val summary = if (!allCreatedVisible) {
                    if (failedCount == 0) {
                        "Beberapa user belum muncul di router (timeout)."
                    } else {
                        "Generate selesai: $successCount berhasil, $failedCount gagal (timeout/cek log)."
                    }
                } else {
                    if (failedCount == 0) {
                        "Generate selesai: $successCount berhasil."
                    } else {
                        "Generate selesai: $successCount berhasil, $failedCount gagal."
                    }
                }
                try {
                    _hotspotGenerateComplete.emit(summary)
                } catch (e: Exception) {
                }
                isHotspotLoading = false
                isGeneratingHotspot = false
                _hotspotGenerateProgress.value = 0
                _hotspotGenerateTotal.value = 0
            } catch (_: Exception) {}
            isLoading = false
        }
    }

    // Operations
    suspend fun fetchLogs() {
        val logsData = client.execute("/log/print")
        if (logsData.isNotEmpty()) {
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

            val scriptResult = try {
                client.execute("/system/script/print", listOf("?owner=$monthSuffix", "=.proplist=name"))
            } catch (e: Exception) {
                client.execute("/system/script/print", listOf("?owner=$monthSuffix"))
            }
            
            var todayVcr = 0
            var todayIncome = 0.0
            var monthIncome = 0.0
            var monthVcr = scriptResult.size

            for (scriptData in scriptResult) {
                val sVal = scriptData["name"] ?: continue
                val parsed = sVal.split("-|-")
                if (parsed.isEmpty()) continue
                
                val sTanggal = parsed.getOrNull(0)?.trim() ?: ""
                
                val isMatchToday = if (version == "v6") {
                    sTanggal.lowercase(Locale.ENGLISH) == todayDate.lowercase(Locale.ENGLISH)
                } else {
                    sTanggal == todayDate
                }

                if (isMatchToday) {
                    val rHrStr = parsed.getOrNull(3)?.replace(".", "")?.replace(",", "") ?: "0"
                    todayIncome += rHrStr.toDoubleOrNull() ?: 0.0
                    todayVcr++
                }
                val rBlStr = parsed.getOrNull(3)?.replace(".", "")?.replace(",", "") ?: "0"
                monthIncome += rBlStr.toDoubleOrNull() ?: 0.0
            }

            _liveReport.value = LiveReportStats(todayVcr, monthVcr, todayIncome, monthIncome)
        } catch (e: Exception) {
            // Errors are ignored; the live report keeps its last value
        }
    }

    // Manage Hotspot Users
    suspend fun fetchHotspotUsers() {
        isHotspotLoading = true
        try {
            val rawList = client.execute("/ip/hotspot/user/print", listOf(
                "=.proplist=.id,name,profile,uptime,bytes-in,bytes-out,comment,disabled,server,mac-address"
            ))
            
            _hotspotUsers.value = rawList.map { data ->
                val disabledStr = data["disabled"] ?: ""
                HotspotUser(
                    id = data[".id"] ?: "",
                    name = data["name"] ?: "",
                    profile = data["profile"] ?: "default",
                    password = data["password"] ?: "",
                    uptime = data["uptime"] ?: "",
                    bytesIn = data["bytes-in"] ?: "",
                    bytesOut = data["bytes-out"] ?: "",
                    comment = data["comment"] ?: "",
                    disabled = disabledStr.equals("true", ignoreCase = true) || disabledStr.equals("yes", ignoreCase = true),
                    server = data["server"] ?: "",
                    macAddress = data["mac-address"] ?: ""
                )
            }
            hotspotLoadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // Errors are ignored; the list keeps its last value
        } finally {
            isHotspotLoading = false
        }
    }

    fun removeHotspotUsersByComment(comment: String): Job = viewModelScope.launch {
        val remaining = _hotspotUsers.value.toMutableList()
        val usersToRemove = remaining.filter { it.comment.contains(comment, ignoreCase = true) }
        for (user in usersToRemove) {
            try {
                client.execute("/ip/hotspot/user/remove", listOf("=.id=${user.id}"))
            } catch (e: Exception) {}
        }
        fetchHotspotUsers()
    }

    // Manage PPPoE Users
    suspend fun fetchPPPoEUsers() {
        isPppLoading = true
        try {
            val rawList = client.execute("/ppp/secret/print", listOf(
                "=.proplist=.id,name,service,profile,remote-address,comment,disabled"
            ))
            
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
                    disabled = disabledStr.equals("true", ignoreCase = true) || disabledStr.equals("yes", ignoreCase = true)
                )
            }
            pppLoadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // Errors are ignored; the list keeps its last value
        } finally {
            isPppLoading = false
        }
    }

    suspend fun fetchPppSecretPassword(id: String): String {
        return try {
            val res = client.execute("/ppp/secret/print", listOf("=.proplist=.id,name,password", "?.id=$id"))
            res.firstOrNull()?.get("password") ?: ""
        } catch (_: Exception) { "" }
    }

    suspend fun fetchHotspotUserPassword(id: String): String {
        return try {
            val res = client.execute("/ip/hotspot/user/print", listOf("=.proplist=.id,name,password", "?.id=$id"))
            res.firstOrNull()?.get("password") ?: ""
        } catch (_: Exception) { "" }
    }

    suspend fun fetchProfiles() {
        // Hotspot profiles
        val hp = client.execute("/ip/hotspot/user/profile/print")
        val hotspotList = mutableListOf<MikroTikProfile>()
        for (obj in hp) {
            val onLogin = obj["on-login"] ?: ""
            // Fields are positional, as buildOnLogin writes them: for ":put (",rem,5000,30d,6000,,Disable,"
            // expmode is "rem", price "5000", validity "30d" and selling price "6000"; a missing
            // position becomes "".
            val onLoginSplit = onLogin.split(",")
            val validityPart = onLoginSplit.getOrNull(3) ?: ""
            val sellingPart = onLoginSplit.getOrNull(4) ?: ""
            val price = onLoginSplit.getOrNull(2) ?: ""

            // The expmode written at position 1, else the first keyword found in the on-login
            // script, "0" when none is present
            var detected = onLoginSplit.getOrNull(1)?.takeIf { it in listOf("remc", "ntfc", "rem", "ntf") } ?: ""
            val candidates = listOf("remc", "ntfc", "rem", "ntf")
            for (c in candidates) {
                if (onLogin.contains(c)) { detected = c; break }
            }
            if (detected == "") detected = "0"

            val parentQueue = obj["parent-queue"] ?: ""
            val addressPool = obj["address-pool"] ?: ""
            val alwaysCookieVal = if (onLogin.contains("Enable")) "Enable" else "Disable"
            val serverLockVal = if (onLogin.contains("serverLock", ignoreCase = true)) "Enable" else "Disable"

            hotspotList.add(MikroTikProfile(
                id = obj[".id"] ?: "",
                name = obj["name"] ?: "",
                rateLimit = obj["rate-limit"] ?: "",
                sharedUsers = obj["shared-users"] ?: "1",
                localAddress = obj["local-address"] ?: "",
                remoteAddress = obj["remote-address"] ?: "",
                type = ProfileType.HOTSPOT,
                validity = validityPart,
                price = price,
                sellingPrice = sellingPart,
                expmode = detected,
                lockUser = alwaysCookieVal,
                serverLock = serverLockVal,
                parentQueue = parentQueue,
                addressPool = addressPool
            ))
        }
        _hotspotProfiles.value = hotspotList

        // PPP profiles
        val ppp = client.execute("/ppp/profile/print")
        val pppoeList = mutableListOf<MikroTikProfile>()
        for (obj in ppp) {
            val onLogin = obj["on-login"] ?: ""
            val onLoginSplit = onLogin.split(",")
            val validityPart = onLoginSplit.getOrNull(2) ?: ""
            val sched = onLoginSplit.getOrNull(3) ?: ""
            val price = onLoginSplit.getOrNull(4) ?: ""

            pppoeList.add(MikroTikProfile(
                id = obj[".id"] ?: "",
                name = obj["name"] ?: "",
                rateLimit = obj["rate-limit"] ?: "",
                sharedUsers = "1",
                localAddress = obj["local-address"] ?: "",
                remoteAddress = obj["remote-address"] ?: "",
                type = ProfileType.PPPOE,
                validity = validityPart,
                price = price
            ))
        }
        _pppoeProfiles.value = pppoeList

        // IP Pools
        fetchIpPools()

        // Parent queues
        try {
            val queues = client.execute("/queue/simple/print")
            val names = queues.mapNotNull { it["name"] }.toSet().toList()
            _parentQueues.value = listOf("none") + names
        } catch (e: Exception) { }
    }

    suspend fun getSchedulerForName(name: String): PppUtils.SchedulerInfo? {
        return try {
            val scheds = client.execute("/system/scheduler/print")
            val found = scheds.find { it["name"] == name }
            if (found != null) {
                val onEvent = found["on-event"] ?: ""
                val parsed = PppUtils.parseSchedulerOnevent(onEvent)
                // Fall back to the first quoted comma-separated value in the script
                val fallback = if (parsed == null) {
                    try {
                        val regex = Regex("[\"']([^\"']+,.*?)[\"']")
                        val m = regex.find(onEvent)
                        if (m != null) {
                            val expr = m.groupValues[1]
                            val parts = expr.split(",")
                            if (parts.size >= 8) PppUtils.SchedulerPayload(
                                parts.getOrNull(0) ?: "",
                                parts.getOrNull(1) ?: "",
                                parts.getOrNull(2) ?: "",
                                parts.getOrNull(3) ?: "",
                                parts.getOrNull(4) ?: "",
                                parts.getOrNull(5) ?: "",
                                parts.getOrNull(6) ?: "",
                                parts.getOrNull(7) ?: ""
                            ) else null
                        } else null
                    } catch (e: Exception) { null }
                } else null

                PppUtils.SchedulerInfo(
                    id = found[".id"] ?: "",
                    startDate = found["start-date"] ?: "",
                    interval = found["interval"] ?: "",
                    onevent = onEvent,
                    payload = parsed ?: fallback
                )
            } else null
        } catch (e: Exception) { null }
    }


    fun addHotspotUser(server: String, name: String, password: String, profile: String, mac: String, timelimit: String, datalimit: String, comment: String) = viewModelScope.launch {
        isLoading = true
        val params = mutableListOf<String>()
        if (server.isNotBlank()) params.add("=server=$server")
        params.add("=name=$name")
        params.add("=password=$password")
        params.add("=profile=$profile")
        if (mac.isNotBlank()) params.add("=mac-address=$mac")
        if (timelimit.isNotBlank()) params.add("=limit-uptime=$timelimit")
        if (datalimit.isNotBlank()) {
            // Heuristics: if user entered value like "1m" or "1gb" or "500mb", convert to bytes.
            // IMPORTANT: treat plain numbers (e.g. "500") as MB unless explicit unit present.
            val dlRaw = datalimit.trim()
            val mMatch = Regex("^(\\d+)\\s*(m|mb)", RegexOption.IGNORE_CASE).find(dlRaw)
            val gMatch = Regex("^(\\d+)\\s*(g|gb)", RegexOption.IGNORE_CASE).find(dlRaw)
            val numMatch = Regex("^(\\d+)").find(dlRaw)
            var bytes: Long? = null
            try {
                if (mMatch != null) {
                    bytes = mMatch.groupValues[1].toLong() * 1024L * 1024L
                } else if (gMatch != null) {
                    bytes = gMatch.groupValues[1].toLong() * 1024L * 1024L * 1024L
                } else if (numMatch != null) {
                    // If plain number was provided, assume MB when small (<=9999). Otherwise treat as raw bytes.
                    val v = numMatch.groupValues[1].toLong()
                    bytes = if (v <= 9999) v * 1024L * 1024L else v
                }
            } catch (_: Exception) { }
            if (bytes != null && bytes > 0) {
                params.add("=limit-bytes-total=$bytes")
            } else {
                params.add("=limit-bytes-total=$datalimit")
            }
        }
        // Build auto comment: "vc-" for vouchers (name == password), "up-" for others, plus optional custom comment
        var autoComment = if (name == password) "vc-" else "up-"
        if (comment.isNotBlank()) autoComment += comment
        if (autoComment.isNotBlank()) params.add("=comment=$autoComment")
        // A failed request is ignored; the user list is refreshed either way
        try {
            client.execute("/ip/hotspot/user/add", params)
        } catch (_: Exception) { }
        fetchHotspotUsers()
        isLoading = false
    }

    fun editHotspotUser(id: String, server: String, name: String, password: String, profile: String, mac: String, timelimit: String, datalimit: String, comment: String) = viewModelScope.launch {
        isLoading = true
        val params = mutableListOf<String>()
        params.add("=.id=$id")
        // Only include fields that are not blank
        if (server.isNotBlank()) params.add("=server=$server")
        if (name.isNotBlank()) params.add("=name=$name")
        if (password.isNotBlank()) params.add("=password=$password")
        if (profile.isNotBlank()) params.add("=profile=$profile")
        if (mac.isNotBlank()) params.add("=mac-address=$mac")
        if (timelimit.isNotBlank()) params.add("=limit-uptime=$timelimit")
        if (datalimit.isNotBlank()) {
            // Try to interpret numeric values as bytes; otherwise pass raw value
            val dl = datalimit.toLongOrNull()
            if (dl != null && dl > 0) {
                params.add("=limit-bytes-total=$dl")
            } else {
                params.add("=limit-bytes-total=$datalimit")
            }
        }
        if (comment.isNotBlank()) params.add("=comment=$comment")
        // A failed request is ignored; the user list is refreshed either way
        try {
            client.execute("/ip/hotspot/user/set", params)
        } catch (_: Exception) { }
        fetchHotspotUsers()
        isLoading = false
    }

    fun deleteHotspotUser(id: String) = viewModelScope.launch {
        isLoading = true
        client.execute("/ip/hotspot/user/remove", listOf("=.id=$id"))
        fetchHotspotUsers()
        isLoading = false
    }

    // Removes every hotspot user whose trimmed comment equals the given one, reports the outcome,
    // and resets the deletion state afterwards.
    fun deleteHotspotUsersByComment(comment: String): Job {
        return viewModelScope.launch {
            isLoading = true
            try {
                val all = client.execute("/ip/hotspot/user/print")
                // Exact, case-sensitive match on the trimmed comment
                val targets = all.filter { it["comment"]?.trim() == comment.trim() }
                if (targets.isEmpty()) {
                    try { _hotspotDeleteComplete.emit("Tidak ditemukan user dengan komentar: $comment") } catch (_: Exception) {}
                    return@launch
                }
                _hotspotDeleteProgress.value = 0
                _hotspotDeleteTotal.value = targets.size
                isDeletingHotspot = true
                var ok = 0
                var fail = 0
                targets.forEach { m ->
                    val id = m[".id"] ?: ""
                    if (id.isBlank()) { fail++; return@forEach }
                    try { client.execute("/ip/hotspot/user/remove", listOf("=.id=$id")); ok++; _hotspotDeleteProgress.value = ok } catch (_: Exception) { fail++ }
                }
                // Refresh list
                fetchHotspotUsers()
                val message = if (fail == 0) "Hapus selesai: $ok berhasil." else "Hapus selesai: $ok berhasil, $fail gagal."
                try { _hotspotDeleteComplete.emit(message) } catch (_: Exception) {}
            } catch (e: Exception) {
                errorMessage = e.message
                try { _hotspotDeleteComplete.emit("Hapus gagal: ${e.message}") } catch (_: Exception) {}
            } finally {
                isDeletingHotspot = false
                _hotspotDeleteProgress.value = 0; _hotspotDeleteTotal.value = 0
                isLoading = false
            }
        }
    }

    // ===================== Auto-expire schedule (untuk user expired hotspot) ======================

    fun createHotspotAutoExpireSchedule(name: String, interval: String) = viewModelScope.launch {
        isLoading = true
        try {
            try {
                val script = """
:local dateint do={:local montharray {"01";"02";"03";"04";"05";"06";"07";"08";"09";"10";"11";"12"};:local days [ :pick ${'$'}d 8 10 ];:local month [ :pick ${'$'}d 5 7 ];:local year [ :pick ${'$'}d 0 4 ];:local monthint ([:find ${'$'}montharray ${'$'}month] + 1);:local monthstr ${'$'}monthint;:if ([:len ${'$'}monthstr] = 1) do={:set ${'$'}monthstr ("0" . ${'$'}monthstr)};:return [:tonum ("${'$'}year${'$'}monthstr${'$'}days")]};:local timeint do={:local hours [ :pick ${'$'}t 0 2 ];:local minutes [ :pick ${'$'}t 3 5 ];:local seconds [ :pick ${'$'}t 6 8 ];:return (( ${'$'}hours * 3600) + (${'$'}minutes * 60) + ${'$'}seconds)};:local datetime [ /system clock get date ];:local timenow [ /system clock get time ];:local today [${'$'}dateint d=${'$'}datetime];:local curtime [${'$'}timeint t=${'$'}timenow];:local totalusers 0;:local expiredusers 0;:local removedusers 0;:local errornotif "";:log info "Memulai pembersihan user expired...";:foreach i in=[/ip hotspot user find where comment~"[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]"] do={:set totalusers (${'$'}totalusers + 1);:local comment [ /ip hotspot user get ${'$'}i comment];:local limit [ /ip hotspot user get ${'$'}i limit-uptime];:local name [ /ip hotspot user get ${'$'}i name];:local server [ /ip hotspot user get ${'$'}i server];:if ([:len ${'$'}comment] >= 19 and [:pick ${'$'}comment 4 5] = "-" and [:pick ${'$'}comment 7 8] = "-" and [:pick ${'$'}comment 13 14] = ":") do={:local expdate [:pick ${'$'}comment 0 10];:local exptime [:pick ${'$'}comment 11 19];:local expd [${'$'}dateint d=${'$'}expdate];:local expt [${'$'}timeint t=${'$'}exptime];:if (( ${'$'}expd < ${'$'}today) or (${'$'}expd = ${'$'}today and ${'$'}expt < ${'$'}curtime)) do={:set expiredusers (${'$'}expiredusers + 1);:if (${'$'}limit != "00:00:01" and ${'$'}limit != "1s") do={:local flagN "TIDAK";:if ([:len ${'$'}comment] >= 21) do={:if ([:pick ${'$'}comment 20 21] = "N" or [:pick ${'$'}comment 19 21] = " N") do={:set flagN "YA";/ip hotspot user set limit-uptime=00:00:01 ${'$'}i;/ip hotspot active remove [find where user=${'$'}name];:log info ("User ${'$'}name di server ${'$'}server dinonaktifkan (flag N) - Expired: ${'$'}expdate ${'$'}exptime");:set removedusers (${'$'}removedusers + 1)}};:if (${'$'}flagN = "TIDAK") do={/ip hotspot user remove ${'$'}i;/ip hotspot active remove [find where user=${'$'}name];:log info ("User ${'$'}name di server ${'$'}server dihapus - Expired: ${'$'}expdate ${'$'}exptime");:set removedusers (${'$'}removedusers + 1)}}}} else={:set errornotif ("${'$'}errornotif\nUser ${'$'}name: format komentar tidak valid - ${'$'}comment")}}} else={:set errornotif ("${'$'}errornotif\nUser ${'$'}name: format komentar tidak lengkap - ${'$'}comment")}};:log info "Pembersihan selesai. Total: ${'$'}totalusers user, Expired: ${'$'}expiredusers user, Dihapus/Dinonaktifkan: ${'$'}removedusers user";:if ([:len ${'$'}errornotif] > 0) do={:log warning ("User dengan format komentar salah:${'$'}errornotif")}
"""

                val onEvent = script.replace("\n", " ")
                val params = listOf(
                    "=name=$name",
                    "=interval=$interval",
                    "=on-event=$onEvent",
                    "=disabled=no"
                )
                client.execute("/system/scheduler/add", params)
            } catch (e: Exception) {
                _scheduleCreateComplete.emit("Gagal membuat schedule: ${e.message}")
                return@launch
            }
            _scheduleCreateComplete.emit("Schedule '$name' dibuat (interval: $interval)")
        } catch (e: Exception) {
            // A failing status emit is ignored.
        } finally {
            isLoading = false
        }
    }

    fun setHotspotUserDisabled(id: String, disabled: Boolean) = viewModelScope.launch {
        isLoading = true
        try {
            val q = listOf("=.id=$id", "=disabled=${if (disabled) "yes" else "no"}")
            client.execute("/ip/hotspot/user/set", q)
            fetchHotspotUsers()
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isLoading = false
        }
    }

    fun addPPPoESecret(name: String, password: String, profile: String, comment: String) = viewModelScope.launch {
        isLoading = true
        val q = listOf("=name=$name", "=password=$password", "=profile=$profile", "=service=pppoe", "=comment=$comment")
        client.execute("/ppp/secret/add", q); fetchPPPoEUsers(); isLoading = false
    }

    // ─── Add PPPoE ───
    fun addPppSecret(
        rawName: String, password: String, mainProfile: String, fupProfile: String,
        localAddress: String, remoteAddress: String, validity: String, gracePeriod: String,
        startDate: String, price: String
    ) = viewModelScope.launch {
        isLoading = true
        try {
            val name = PppUtils.sanitizeName(rawName)
            var endDate = ""
            try { endDate = PppUtils.computeEndDate(startDate, validity) } catch (_: Exception) { }

            // Add to /ppp/secret
            val params = mutableListOf("=name=$name", "=password=$password", "=profile=$mainProfile", "=service=pppoe")
            if (localAddress.isNotBlank()) params.add("=local-address=$localAddress")
            if (remoteAddress.isNotBlank()) params.add("=remote-address=$remoteAddress")
            params.add("=comment=")
            client.lastError = null
            client.execute("/ppp/secret/add", params)
            // A name the router refuses (empty or taken) stops here, before any scheduler is made.
            client.lastError?.let { errorMessage = it; isLoading = false; return@launch }

            // Build scheduler on-event
            val onEvent = PppUtils.buildSchedulerOnevent(
                mainProfile, fupProfile, gracePeriod, validity, startDate, endDate, name, price
            )
            var schedulerStartDate = endDate
            // Falls back to the raw end date when it cannot be reformatted.
            try { schedulerStartDate = PppUtils.formatSchedulerStartDate(endDate) } catch (_: Exception) { }

            // Remove existing scheduler with same name
            try {
                val existing = getSchedulerForName(name)
                if (existing != null) {
                    client.execute("/system/scheduler/remove", listOf("=.id=${existing.id}"))
                }
            } catch (_: Exception) { }

            // First runs at midnight on the end date (the secret moves to its FUP profile); the
            // on-event then repeats it every grace period, as extendPppSecret schedules it too.
            client.execute("/system/scheduler/add", listOf(
                "=name=$name", "=start-date=$schedulerStartDate", "=start-time=00:00:00",
                "=interval=$validity", "=on-event=$onEvent", "=disabled=no",
                "=comment=PPPoE Monitor $name"
            ))

            fetchPPPoEUsers(); fetchActiveUsers(); isLoading = false
        } catch (e: Exception) {
            isLoading = false; errorMessage = e.message
        }
    }

    // ─── Convert PPPoE ───
    fun convertPppSecret(
        convertName: String, convertSecretId: String, pppActiveId: String?,
        schId: String?, convertMainProfile: String, convertFupProfile: String,
        convertValidity: String, convertGperiod: String, convertStartDate: String,
        convertHarga: String
    ) = viewModelScope.launch {
        isLoading = true
        try {
            // Update secret profile
            client.execute("/ppp/secret/set", listOf("=.id=$convertSecretId", "=profile=$convertMainProfile"))
            // Remove old scheduler
            if (!schId.isNullOrBlank()) {
                try { client.execute("/system/scheduler/remove", listOf("=.id=${schId}")) } catch (_: Exception) { }
            }
            // Disconnect active session from old profile
            if (!pppActiveId.isNullOrBlank()) {
                try { client.execute("/ppp/active/remove", listOf("=.id=${pppActiveId}")) } catch (_: Exception) { }
            }
            // Create new scheduler with updated profile
            var endDate = ""; try { endDate = PppUtils.computeEndDate(convertStartDate, convertValidity) } catch (_: Exception) { }
            val onEvent = PppUtils.buildSchedulerOnevent(convertMainProfile, convertFupProfile, convertGperiod, convertValidity, convertStartDate, endDate, convertName, convertHarga)
            var schedulerStartDate = endDate
            try { schedulerStartDate = PppUtils.formatSchedulerStartDate(endDate) } catch (_: Exception) { }
            client.execute("/system/scheduler/add", listOf(
                "=name=$convertName", "=start-date=$schedulerStartDate", "=start-time=00:00:00",
                "=interval=$convertValidity", "=on-event=$onEvent", "=disabled=no",
                "=comment=PPPoE Monitor $convertName"
            ))
            fetchPPPoEUsers(); fetchActiveUsers(); isLoading = false
        } catch (e: Exception) {
            isLoading = false; errorMessage = e.message
        }
    }

    // --- EXTEND PPPOE ---
    /**
     * Extend masa aktif PPPoE auto-disconnect dengan memperbarui scheduler.
     */
    fun extendPppSecret(
        sid: String,
        sname: String,
        schId: String,
        startDate: String,
        endDate: String,
        mainProfile: String,
        fupProfile: String,
        masAktif: String,
        gracePeriod: String,
        pppActiveId: String?,
        harga: String,
        onComplete: (() -> Unit)? = null,
    ) = viewModelScope.launch {
        isLoading = true
        try {
            // 1) (opsional) bersihkan entry PPPoE active
            if (!pppActiveId.isNullOrBlank()) {
                try {
                    client.execute("/ppp/active/remove", listOf("=.id=${pppActiveId}"))
                } catch (_: Exception) {
                    // Diabaikan
                }
            }

            // 2) Bangun timestamp akhir baru berdasarkan endDate yang dikirim atau durasi
            val newEnd = if (endDate.isNotBlank()) endDate else {
                try { PppUtils.computeEndDate(startDate, masAktif) } catch (_: Exception) { "" }
            }

            // 3) Bangun ulang script on-event
            val onevent = PppUtils.buildSchedulerOnevent(
                mainProfile = mainProfile,
                fupProfile = fupProfile,
                grace = gracePeriod,
                validity = masAktif,
                startDate = startDate,
                endDate = newEnd,
                name = sname,
                price = harga
            )

            // 4) Update bloki scheduler yang ada dengan tanggal/script baru
            val startDateRouter = try { PppUtils.formatSchedulerStartDate(newEnd) } catch (_: Exception) { newEnd }
            client.execute("/system/scheduler/set", listOf(
                "=.id=${schId}",
                "=start-date=${startDateRouter}",
                "=start-time=00:00:00",
                "=interval=${masAktif}",
                "=on-event=${onevent}",
                "=disabled=no",
                "=comment=PPPoE Monitor $sname"
            ))

            // 5) Pastikan pengguna kembali ke profil utama on-router
            try { client.execute("/ppp/secret/set", listOf("=.id=${sid}", "=profile=${mainProfile}", "=comment=", "=disabled=no")) } catch (_: Exception) { }
            try { client.execute("/ppp/secret/set", listOf("=name=${sname}", "=profile=${mainProfile}", "=comment=", "=disabled=no")) } catch (_: Exception) { }

            // 6) Refresh UI state (PPPoE + active sessions)
            fetchPPPoEUsers()
            fetchActiveUsers()
            isLoading = false
            try { onComplete?.invoke() } catch (_: Exception) { }
        } catch (e: Exception) {
            isLoading = false
            errorMessage = e.message
            try { onComplete?.invoke() } catch (_: Exception) { }
        }
    }

    /**
     * Ganti paket/harga PPPoE tanpa menyentuh profil aktif atau endDate.
     * - Tanggal mulai/berakhir dipertahankan sebagaimana yang tersimpan.
     * - On-event scheduler dibangun ulang sesuai parameter paket baru.
     */
    fun changePricePppSecret(
        sname: String,
        schId: String,
        startDate: String,
        endDate: String,
        mainProfile: String,
        fupProfile: String,
        masAktif: String,
        gracePeriod: String,
        harga: String
    ) = viewModelScope.launch {
        isLoading = true
        try {
            val onevent = PppUtils.buildSchedulerOnevent(
                mainProfile = mainProfile,
                fupProfile = fupProfile,
                grace = gracePeriod,
                validity = masAktif,
                startDate = startDate,
                endDate = endDate,
                name = sname,
                price = harga
            )

            val startDateRouter = try { PppUtils.formatSchedulerStartDate(startDate) } catch (_: Exception) { startDate }
            client.execute(
                "/system/scheduler/set",
                listOf(
                    "=.id=${schId}",
                    "=start-date=${startDateRouter}",
                    "=start-time=00:00:00",
                    "=on-event=${onevent}",
                    "=disabled=no",
                    "=comment=PPPoE Monitor $sname"
                )
            )

            // Refresh daftar pengguna
            fetchPPPoEUsers()
            isLoading = false
        } catch (e: Exception) {
            isLoading = false
            errorMessage = e.message
        }
    }

    fun editPPPoESecret(id: String, name: String, password: String, profile: String, comment: String) = viewModelScope.launch {
        isLoading = true
        client.execute("/ppp/secret/set", listOf("=.id=$id", "=name=$name", "=password=$password", "=profile=$profile", "=comment=$comment"))
        fetchPPPoEUsers()
        isLoading = false
    }

    /**
     * Deletes a PPPoE secret (by id).
     * Also attempts to remove its scheduler entry.
     */
    fun deletePPPoESecret(id: String) = viewModelScope.launch {
        isLoading = true
        try {
            // Find username by id
            val secrets = client.execute("/ppp/secret/print")
            val sec = secrets.firstOrNull { it[".id"] == id }
            val name = sec?.get("name") ?: ""
            client.execute("/ppp/secret/remove", listOf("=.id=$id"))

            // Also try to remove scheduler entry
            try {
                if (name.isNotBlank()) {
                    getSchedulerForName(name)?.let { sched ->
                        client.execute("/system/scheduler/remove", listOf("=.id=${sched.id}"))
                    }
                }
            } catch (e: Exception) {
                // Not fatal; the secret itself is already removed.
            }

            fetchPPPoEUsers()
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isLoading = false
        }
    }

    /**
     * Enable/disable PPPoE secret (by id).
     *
     * Only the secret's disabled flag is changed here; the scheduler entry is left as it is.
     */
    fun setPppSecretDisabled(id: String, disabled: Boolean) = viewModelScope.launch {
        isLoading = true
        try {
            client.execute("/ppp/secret/set", listOf("=.id=$id", "=disabled=${if (disabled) "yes" else "no"}"))
            fetchPPPoEUsers()
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isLoading = false
        }
    }

    // Parses a price such as "Rp 150000"; falls back to the first number found, else 0.0
    internal fun parsePriceAny(raw: String?): Double {
        if (raw.isNullOrBlank()) return 0.0
        try {
            val cand = raw.trim().replace("Rp", "", ignoreCase = true).replace(" ", "")
            cand.toDoubleOrNull()?.let { return it }
        } catch (_: Exception) {}
        try {
            val r = Regex("-?\\d+(\\.\\d+)?").find(raw)
            if (r != null) return r.value.toDoubleOrNull() ?: 0.0
        } catch (_: Exception) {}
        return 0.0
    }

    // Loads PPP report data for a given month (YearMonth string in yyyy-MM form)
    fun loadPppReport(yearMonth: String) = viewModelScope.launch {
        isPppReportLoading = true
        try {
            // 1. Ambil daftar paid dari database (sekali saja)
            val paidSummary = db.oltDao().getPaidSecretsForMonth(yearMonth)
            // The paid summary is read once per report: what each secret paid this month.
            val paidMap = paidSummary.associate { it.secretId to it.total }

            // 2. Ambil semua PPPoE users dari state (hindari refetch)
            val secrets = _pppoeUsers.value

            // 3. Parse bulan target
            val ym = try { java.time.YearMonth.parse(yearMonth) } catch (_: Exception) { java.time.YearMonth.now() }
            val monthStart = ym.atDay(1)
            val monthEnd = ym.atEndOfMonth()

            // Local maps to hold results
            val priceMap = mutableMapOf<String, Double>() // sanitized name -> price
            val paidList = mutableListOf<PPPoEUser>()
            val unpaidList = mutableListOf<PPPoEUser>()

            // Fetch scheduler entries once.
            val schedEntries: List<Map<String, String>> = try { client.execute("/system/scheduler/print") } catch (_: Exception) { emptyList() }

            // Parse scheduler entries once and build O(1) lookup keyed by payload name (or scheduler name) -> SchedulerInfo
            val parsedSchedMap = try {
                schedEntries.mapNotNull { se ->
                     try {
                        val onEvent = se["on-event"] ?: ""
                        val payload = PppUtils.parseSchedulerOnevent(onEvent) ?: try {
                            val quoteRegex = Regex("[\"']([^\"']+,.*?)[\"']")
                            val m = quoteRegex.find(onEvent)
                            if (m != null) {
                                val raw = m.groupValues[1]
                                val parts = raw.split(",")
                                if (parts.size >= 8) PppUtils.SchedulerPayload(
                                    parts.getOrNull(0) ?: "",
                                    parts.getOrNull(1) ?: "",
                                    parts.getOrNull(2) ?: "",
                                    parts.getOrNull(3) ?: "",
                                    parts.getOrNull(4) ?: "",
                                    parts.getOrNull(5) ?: "",
                                    parts.getOrNull(6) ?: "",
                                    parts.getOrNull(7) ?: ""
                                ) else null
                            } else null
                        } catch (_: Exception) {
                            null
                        }
                        val info = PppUtils.SchedulerInfo(
                            id = se[".id"] ?: "",
                            startDate = se["start-date"] ?: "",
                            interval = se["interval"] ?: "",
                            onevent = onEvent,
                            payload = payload
                        )
                        val key = payload?.name ?: se["name"] ?: return@mapNotNull null
                        key to info
                    } catch (_: Exception) {
                        null
                    }
                }.toMap()
            } catch (_: Exception) { emptyMap<String, PppUtils.SchedulerInfo>() }

            // Run per-user price and due processing off the Main thread.
            withContext(Dispatchers.IO) {
                classifyPppUsers(secrets, parsedSchedMap, monthEnd, monthStart, priceMap, paidMap, paidList, unpaidList)
            }

            // Update UI state setelah scanning selesai dan hitung total harga yang belum dibayar
            // Hitung total harga untuk unpaid/paid berdasarkan priceMap
            var unpaidTotal = 0.0
            for (u in unpaidList) {
                val sanitized = PppUtils.sanitizeName(u.name)
                unpaidTotal += priceMap[sanitized] ?: 0.0
            }
            var paidTotalPrice = 0.0
            for (u in paidList) {
                val sanitized = PppUtils.sanitizeName(u.name)
                paidTotalPrice += priceMap[sanitized] ?: 0.0
            }

            _pppReportUnpaid.value = unpaidList
            _pppReportPaid.value = paidSummary
            _pppReportPaidTotal.value = paidTotalPrice
            _pppReportUnpaidTotal.value = unpaidTotal
            _pppReportPriceMap.value = priceMap.toMap()
            val total = paidList.size + unpaidList.size
            _pppReportTotal.value = total

        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isPppReportLoading = false
        }
    }

    // Return true when the user is considered active for the given month (comment end-date >= monthStart)
    private fun isPppUserActiveInMonth(user: PPPoEUser, ym: YearMonth): Boolean {
        fun parseDateAny(s: String?): LocalDate? = parseDateAnyShared(s)

        return try {
            // The end date is the first "|"-separated field of the comment
            val commentCandidate = user.comment.split("|").firstOrNull()?.takeIf { it.isNotBlank() }
            val endDate = parseDateAny(commentCandidate)
            if (endDate == null) {
                // If we can't determine an end date, default to considering user active to avoid hiding data.
                true
            } else {
                // User is active if their end date is on or after the first day of the target month.
                !endDate.isBefore(ym.atDay(1))
            }
        } catch (_: Exception) {
            true
        }
    }

    // ==================== PPP Payment Reporting ====================

    suspend fun getPppPaymentsForSecret(secretId: String): List<PppPaymentEntity> {
        return withContext(Dispatchers.IO) {
            try {
                db.oltDao().getPaymentsForSecret(secretId)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    fun markPppPayment(secretId: String, secretName: String, amount: Double, paid: Boolean, yearMonth: String): Job =
        viewModelScope.launch {
            try {
                val dao = db.oltDao()
                var existing = dao.getPaymentForSecretAndMonth(secretId, yearMonth)
                if (existing != null) {
                    existing = existing.copy(amount = amount, paid = paid)
                    dao.updatePppPayment(existing)
                } else {
                    val newPay = PppPaymentEntity(secretId = secretId, secretName = secretName, yearMonth = yearMonth, amount = amount, paid = paid)
                    dao.insertPppPayment(newPay)
                }
                // refresh report for this month
                loadPppReport(yearMonth)
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }

    fun setPppPaymentPaid(secretId: String, yearMonth: String, paid: Boolean): Job =
        viewModelScope.launch {
            try {
                val dao = db.oltDao()
                var existing = dao.getPaymentForSecretAndMonth(secretId, yearMonth)
                if (existing != null) {
                    dao.setPaymentStatus(existing.id, paid)
                } else {
                    // If no entry exists, create one with zero amount
                    val newPay = PppPaymentEntity(secretId = secretId, secretName = "", yearMonth = yearMonth, amount = 0.0, paid = paid)
                    dao.insertPppPayment(newPay)
                }
                loadPppReport(yearMonth)
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }

    suspend fun getPppSecretPhone(id: String): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            db.oltDao().getPppSecretPhone(id)
        } catch (e: Exception) {
            null
        }
    }

    fun updatePppSecretPhone(id: String, phone: String): Job =
        viewModelScope.launch {
            try {
                db.oltDao().updatePppSecretPhone(id, phone)
                fetchPPPoEUsers()
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }

    // Remove active session (try to disconnect)
    fun removeActiveSession(id: String, service: String): Job =
        viewModelScope.launch {
            isLoading = true
            try {
                if (service.equals("Hotspot", true)) {
                    client.execute("/ip/hotspot/active/remove", listOf("=.id=$id"))
                } else {
                    client.execute("/ppp/active/remove", listOf("=.id=$id"))
                }
                // After attempting removal, refresh active list
                fetchActiveUsers()
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                isLoading = false
            }
        }

    fun addProfile(
        profileName: String, rateLimit: String, sharedUsers: String, localAddress: String, remoteAddress: String,
        addressPool: String = "",
        expmode: String = "0", validity: String = "", price: String = "",
        sellingPrice: String = "", lockUser: String = "Disable", serverLock: String = "Disable",
        parentQueue: String = "",
        type: ProfileType
    ) = viewModelScope.launch {
        isLoading = true
        if (profileName.isBlank()) {
            isLoading = false
            return@launch
        }

        val params = mutableListOf<String>()
        params.add("=name=${profileName}")

        // Address-pool only for Hotspot profiles
        if (type == ProfileType.HOTSPOT && addressPool.isNotBlank()) {
            params.add("=address-pool=${addressPool}")
        }

        if (rateLimit.isNotBlank()) params.add("=rate-limit=${rateLimit}")
        if (localAddress.isNotBlank() && localAddress.lowercase() != "none") params.add("=local-address=${localAddress}")
        if (remoteAddress.isNotBlank() && remoteAddress.lowercase() != "none") params.add("=remote-address=${remoteAddress}")

        // Shared users only for Hotspot profiles
        if (type == ProfileType.HOTSPOT && sharedUsers.isNotBlank()) params.add("=shared-users=${sharedUsers}")

        val onLogin = buildOnLogin(expmode, price, sellingPrice, validity, lockUser, serverLock, profileName)
        if (onLogin.isNotBlank()) params.add("=on-login=${onLogin}")
        if (parentQueue.isNotBlank()) params.add("=parent-queue=${parentQueue}")

        // status-autorefresh only relevant for Hotspot
        if (type == ProfileType.HOTSPOT) params.add("=status-autorefresh=1m")

        val cmd = if (type == ProfileType.HOTSPOT) "/ip/hotspot/user/profile/add" else "/ppp/profile/add"
        client.lastError = null
        client.execute(cmd, params)

        if (client.lastError != null) {
            errorMessage = client.lastError
            isLoading = false
            return@launch
        }

        // Scheduler handling (random start time with seconds, interval of 2 minutes plus 10-59 seconds)
        try {
            if (type == ProfileType.HOTSPOT) {
                if (expmode != "0") {
                    val startHour = (0..23).random()
                    val startMin = (0..59).random()
                    val startSec = (0..59).random()
                    val startTime = String.format("%02d:%02d:%02d", startHour, startMin, startSec)
                    val intervalSec = (10..59).random() // 10..59
                    val interval = String.format("00:02:%02d", intervalSec)
                    Log.d("MikroTik", "Creating scheduler for profile ${profileName} start-time=${startTime} interval=${interval}")

                    val schedulerCommand = if (expmode == "rem" || expmode == "remc") {
                        "remove"
                    } else {
                        "set limit-uptime=1s"
                    }

                    // RouterOS script that expires the profile's users whose comment holds a past date and time
                    val bgservice =
                        " :local dateint do={:local montharray ( \"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"07\",\"08\",\"09\",\"10\",\"11\",\"12\" );:local days [ :pick \$d 8 10 ];:local month [ :pick \$d 5 7 ];:local year [ :pick \$d 0 4 ];:local monthint ([ :find \$montharray \$month]);:local month (\$monthint + 1);:if ( [len \$month] = 1) do={:local zero (\"0\");:return [:tonum (\"\$year\$zero\$month\$days\")];} else={:return [:tonum (\"\$year\$month\$days\")];}}; :local timeint do={ :local hours [ :pick \$t 0 2 ]; :local minutes [ :pick \$t 3 5 ]; :return (\$hours * 60 + \$minutes) ; }; :local date [ /system clock get date ]; :local time [ /system clock get time ]; :local today [\$dateint d=\$date] ; :local curtime [\$timeint t=\$time] ; :foreach i in [ /ip hotspot user find where profile=\"${escapeRouterOsString(profileName)}\" ] do={ :local comment [ /ip hotspot user get \$i comment]; :local name [ /ip hotspot user get \$i name]; :local gettime [:pic \$comment 11 19]; :if ([:pic \$comment 3] = \"-\" and [:pic \$comment 6] = \"-\") do={:local expd [\$dateint d=\$comment] ; :local expt [\$timeint t=\$gettime] ; :if (((\$expd < \$today and \$expt < \$curtime) or (\$expd < \$today and \$expt > \$curtime) or (\$expd = \$today and \$expt < \$curtime)) ) do={ [ /ip hotspot user ${schedulerCommand} \$i ]; [ /ip hotspot active remove [find where user=\$name] ];}} }"

                    val existing = getSchedulerForName(profileName)
                    if (existing == null) {
                        val addParams = listOf(
                            "=name=${profileName}",
                            "=start-time=${startTime}",
                            "=interval=${interval}",
                            "=on-event=${bgservice}",
                            "=disabled=no",
                            "=comment=Monitor Profile ${profileName}"
                        )
                        client.execute("/system/scheduler/add", addParams)
                        if (client.lastError != null) {
                            Log.e("MikroTik", "Scheduler add error for profile ${profileName}: ${client.lastError}")
                            errorMessage = client.lastError
                        }
                    } else {
                        val setParams = listOf(
                            "=.id=${existing.id}",
                            "=name=${profileName}",
                            "=start-time=${startTime}",
                            "=interval=${interval}",
                            "=on-event=${bgservice}",
                            "=disabled=no",
                            "=comment=Monitor Profile ${profileName}"
                        )
                        client.execute("/system/scheduler/set", setParams)
                        if (client.lastError != null) {
                            Log.e("MikroTik", "Scheduler set error for profile ${profileName}: ${client.lastError}")
                            errorMessage = client.lastError
                        }
                    }
                } else {
                    val existing = getSchedulerForName(profileName)
                    if (existing != null) {
                        val removeParams = listOf("=.id=${existing.id}")
                        client.execute("/system/scheduler/remove", removeParams)
                        if (client.lastError != null) {
                            Log.e("MikroTik", "Scheduler remove error for profile ${profileName}: ${client.lastError}")
                            errorMessage = client.lastError
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore scheduler errors
        }

        delay(700)
        // Refresh appropriate lists
        fetchProfiles()
        if (type == ProfileType.HOTSPOT) fetchHotspotUsers() else fetchPPPoEUsers()
        fetchActiveUsers()
        isLoading = false
    }

    // Escapes a value for use inside a double-quoted RouterOS script string
    private fun escapeRouterOsString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\$", "\\\$")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

    // Profile edit flow: updates the profile on the router, adjusts its scheduler, then reloads the lists.
    fun editProfile(
        id: String,
        profileName: String,
        rateLimit: String,
        sharedUsers: String,
        localAddress: String,
        remoteAddress: String,
        addressPool: String = "",
        expmode: String = "0",
        validity: String = "",
        price: String = "",
        sellingPrice: String = "",
        lockUser: String = "Disable",
        serverLock: String = "Disable",
        parentQueue: String = "",
        type: ProfileType,
    ) = viewModelScope.launch {
        isLoading = true
        if (id.isBlank()) {
            isLoading = false
            return@launch
        }

        val params = mutableListOf<String>()
        params.add("=.id=$id")
        if (profileName.isNotBlank()) params.add("=name=$profileName")
        if (rateLimit.isNotBlank()) params.add("=rate-limit=$rateLimit")
        if (localAddress.isNotBlank() && localAddress.lowercase() != "none") params.add("=local-address=$localAddress")
        if (remoteAddress.isNotBlank() && remoteAddress.lowercase() != "none") params.add("=remote-address=$remoteAddress")
        if (type == ProfileType.HOTSPOT && addressPool.isNotBlank()) params.add("=address-pool=$addressPool")

        val onLogin = buildOnLogin(expmode, price, sellingPrice, validity, lockUser, serverLock, profileName)
        if (onLogin.isNotBlank()) {
            params.add("=on-login=$onLogin")
        }

        if (parentQueue.isNotBlank()) params.add("=parent-queue=$parentQueue")
        if (type == ProfileType.HOTSPOT && sharedUsers.isNotBlank()) params.add("=shared-users=$sharedUsers")

        val command = if (type == ProfileType.HOTSPOT) "/ip/hotspot/user/profile/set" else "/ppp/profile/set"
        client.lastError = null
        client.execute(command, params)

        if (client.lastError != null) {
            errorMessage = client.lastError
            isLoading = false
            return@launch
        }

        // Update scheduler to match new expmode/validity for this profile (Hotspot only)
        try {
            if (type == ProfileType.HOTSPOT) {
                // If expmode indicates expiration/validity, ensure scheduler exists and is configured
                if (expmode != "0") {
                    val randomHour = (0..23).random()
                    val randomMinute = (0..59).random()
                    val randomSecond = (0..59).random()
                    val randomStart = String.format("%02d:%02d:%02d", randomHour, randomMinute, randomSecond)
                    val randomIntervalSecond = (10..59).random()
                    val randomInterval = String.format("00:02:%02d", randomIntervalSecond)

                    android.util.Log.d("MikroTik", "Updating scheduler for profile $profileName start-time=$randomStart interval=$randomInterval")

                    val mode = if (expmode == "rem" || expmode == "remc") "remove" else "set limit-uptime=1s"

                    val bgservice = " :local dateint do={:local montharray ( \"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"07\",\"08\",\"09\",\"10\",\"11\",\"12\" );:local days [ :pick \$d 8 10 ];:local month [ :pick \$d 5 7 ];:local year [ :pick \$d 0 4 ];:local monthint ([ :find \$montharray \$month]);:local month (\$monthint + 1);:if ( [len \$month] = 1) do={:local zero (\"0\");:return [:tonum (\"\$year\$zero\$month\$days\")];} else={:return [:tonum (\"\$year\$month\$days\")];}}; " +
                        ":local timeint do={ :local hours [ :pick \$t 0 2 ]; :local minutes [ :pick \$t 3 5 ]; :return (\$hours * 60 + \$minutes) ; }; " +
                        ":local date [ /system clock get date ]; :local time [ /system clock get time ]; " +
                        ":local today [\$dateint d=\$date] ; :local curtime [\$timeint t=\$time] ; " +
                        ":foreach i in [ /ip hotspot user find where profile=\"${escapeScriptString(profileName)}\" ] do={ " +
                        ":local comment [ /ip hotspot user get \$i comment]; " +
                        ":local name [ /ip hotspot user get \$i name]; " +
                        ":local gettime [:pic \$comment 11 19]; " +
                        ":if ([:pic \$comment 3] = \"-\" and [:pic \$comment 6] = \"-\") do={:local expd [\$dateint d=\$comment] ; :local expt [\$timeint t=\$gettime] ; " +
                        ":if (((\$expd < \$today and \$expt < \$curtime) or (\$expd < \$today and \$expt > \$curtime) or (\$expd = \$today and \$expt < \$curtime)) ) do={ " +
                        "[ /ip hotspot user $mode \$i ]; [ /ip hotspot active remove [find where user=\$name] ];}} }"

                    // The scheduler is looked up by the new profile name. If the profile was renamed, a
                    // scheduler under the old name is not found, and a new one is added.
                    val existing = getSchedulerForName(profileName)
                    val desiredComment = "Monitor Profile $profileName"
                    if (existing != null) {
                        val params = listOf(
                            "=.id=${existing.id}",
                            "=name=$profileName",
                            "=start-time=$randomStart",
                            "=interval=$randomInterval",
                            "=on-event=$bgservice",
                            "=disabled=no",
                            "=comment=$desiredComment",
                        )
                        client.execute("/system/scheduler/set", params)
                        if (client.lastError != null) {
                            android.util.Log.e("MikroTik", "Scheduler set error for profile $profileName: ${client.lastError}")
                            errorMessage = client.lastError
                        }
                    } else {
                        val params = listOf(
                            "=name=$profileName",
                            "=start-time=$randomStart",
                            "=interval=$randomInterval",
                            "=on-event=$bgservice",
                            "=disabled=no",
                            "=comment=$desiredComment",
                        )
                        client.execute("/system/scheduler/add", params)
                        if (client.lastError != null) {
                            android.util.Log.e("MikroTik", "Scheduler add error for profile $profileName: ${client.lastError}")
                            errorMessage = client.lastError
                        }
                    }
                } else {
                    // expmode == 0 => ensure scheduler removed if exists
                    val existing = getSchedulerForName(profileName)
                    if (existing != null) {
                        client.execute("/system/scheduler/remove", listOf("=.id=${existing.id}"))
                        if (client.lastError != null) {
                            android.util.Log.e("MikroTik", "Scheduler remove error for profile $profileName: ${client.lastError}")
                            errorMessage = client.lastError
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // non-fatal: ignore scheduler update failure
        }

        delay(700)
        // Refresh profiles
        fetchProfiles()
        // Also refresh users and active sessions
        if (type == ProfileType.HOTSPOT) fetchHotspotUsers() else fetchPPPoEUsers()
        fetchActiveUsers()
        isLoading = false
    }

    // Escapes a value for use inside a double-quoted RouterOS script string.
    private fun escapeScriptString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\$", "\\\$")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")

    data class LiveReportStats(
        val todayVcr: Int = 0,
        val monthVcr: Int = 0,
        val todayIncome: Double = 0.0,
        val monthIncome: Double = 0.0
    )

    // ── On-login script builder ──────────────────────────────────────────
    private fun buildOnLogin(
        expmode: String,
        price: String,
        sellingPrice: String,
        validity: String,
        lockUser: String,
        serverLock: String,
        name: String
    ): String {
        try {
            val priceOrZero = price.ifBlank { "0" }
            val sellingPriceOrZero = sellingPrice.ifBlank { "0" }
            val lockFrag = if (lockUser == "Enable") {
                "; [:local mac \$\"mac-address\"; /ip hotspot user set mac-address=\$mac [find where name=\$user]]"
            } else ""
            val putLine = ":put (\",$expmode,$priceOrZero,$validity,$sellingPriceOrZero,,$lockUser,\"); "
            val coreNoRecord = """{:local comment [ /ip hotspot user get [/ip hotspot user find where name="${'$'}user"] comment]; :local ucode [:pic ${'$'}comment 0 2]; :if (${'$'}ucode = "vc" or ${'$'}ucode = "up" or ${'$'}comment = "") do={ :local date [ /system clock get date ];:local year [ :pick ${'$'}date 0 4 ];:local month [ :pick ${'$'}date 5 7 ]; /sys sch add name="${'$'}user" disable=no start-date=${'$'}date interval="$validity"; :delay 2s; :local exp [ /sys sch get [ /sys sch find where name="${'$'}user" ] next-run]; :local getxp [len ${'$'}exp]; :if (${'$'}getxp = 15) do={ :local d [:pic ${'$'}exp 0 6]; :local t [:pic ${'$'}exp 7 16]; :local s ("/"); :local exp ("${'$'}d${'$'}s${'$'}year ${'$'}t"); /ip hotspot user set comment="${'$'}exp" [find where name="${'$'}user"];}; :if (${'$'}getxp = 8) do={ /ip hotspot user set comment="${'$'}date ${'$'}exp" [find where name="${'$'}user"];}; :if (${'$'}getxp > 15) do={ /ip hotspot user set comment="${'$'}exp" [find where name="${'$'}user"];}; /sys sch remove [find where name="${'$'}user"]""".trimIndent()
            val record =
                "; :local mac \$\"mac-address\"; :local time [/system clock get time ]; /system script add name=\"${'$'}date-|-${'$'}time-|-${'$'}user-|-$priceOrZero-|-${'$'}address-|-${'$'}mac-|-${validity}-|-$name-|-${'$'}comment\" owner=\"${'$'}month${'$'}year\" source=${'$'}date comment=mikhmon"
            return when (expmode) {
                "rem", "ntf" -> "$putLine$coreNoRecord$lockFrag }}"
                "remc", "ntfc" -> "$putLine$coreNoRecord$record$lockFrag }}"
                "0" -> if (expmode == "0" && priceOrZero != "0") ":put (\",,$priceOrZero,,,,noexp,$lockUser,\")$lockFrag" else ""
                else -> ""
            }
        } catch (e: Exception) { return "" }
    }

    fun deleteProfile(id: String, type: ProfileType) = viewModelScope.launch {
        isLoading = true
        // Find profile name so we can remove its scheduler
        val profileName = try {
            if (type == ProfileType.HOTSPOT) _hotspotProfiles.value.find { it.id == id }?.name
            else _pppoeProfiles.value.find { it.id == id }?.name
        } catch (_: Exception) { null }

        val menu = if (type == ProfileType.HOTSPOT) "/ip/hotspot/user/profile/remove"
                   else "/ppp/profile/remove"
        client.lastError = null
        client.execute(menu, listOf("=.id=$id"))
        if (client.lastError != null) { errorMessage = client.lastError; isLoading = false; return@launch }

        // Remove matching scheduler
        if (!profileName.isNullOrBlank()) {
            try {
                val scheds = client.execute("/system/scheduler/print")
                scheds.filter { it["name"] == profileName }.forEach { s ->
                    val sid = s[".id"] ?: ""
                    if (sid.isNotBlank()) {
                        try { client.execute("/system/scheduler/remove", listOf("=.id=$sid")) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
        }

        delay(700)
        fetchProfiles()
        if (type == ProfileType.HOTSPOT) fetchHotspotUsers() else fetchPPPoEUsers()
        fetchActiveUsers()
        isLoading = false
    }

    private fun formatMikrotikUptime(u: String): String {
        try {
            var w = Regex("""(\d+)w""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; var d = Regex("""(\d+)d""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; val h = Regex("""(\d+)h""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; val m = Regex("""(\d+)m""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            d += w * 7; val months = d / 30; d = d % 30
            val parts = mutableListOf<String>(); if (months > 0) parts.add("$months bulan"); if (d > 0) parts.add("$d hari"); if (h > 0) parts.add("$h jam"); if (m > 0) parts.add("$m menit")
            return if (parts.isEmpty()) "0 menit" else parts.take(2).joinToString(" ")
        } catch (e: Exception) { return u }
    }

    // ── Logout / disconnect ─────────────────────────────────────────────
    fun logout() {
        pollingJob?.cancel()
        client.disconnect()
        isConnected = false
        isAppLoggedIn = false
        SessionManager.setLoggedIn(getApplication(), false)
    }

    fun forceDisconnect() {
        pollingJob?.cancel()
        try { client.disconnect() } catch (_: Exception) {}
        isConnected = false
    }

    data class SnmpProgress(val current: Int, val total: Int)

    data class WanScanResult(
        val deviceId: String,
        val productClass: String?,
        val parameterPrefix: String?,
        val vendor: String?,
        val wanIPConnections: List<String> = emptyList(),
        val wanPPPConnections: List<String> = emptyList(),
        val availableSlots: Map<String, List<String>> = emptyMap()
    )

    init {
        // Load live report version dari prefs
        val savedVersion = prefs.getString("live_report_version", "v7") ?: "v7"
        if (savedVersion == "v6" || savedVersion == "v7" || savedVersion == "disabled") _liveReportVersion.value = savedVersion

        // Restore pilihan interface terakhir
        prefs.getString("selected_interface", null)?.takeIf { it.isNotBlank() }?.let { _selectedInterface.value = it }

        // Load saved routers
        loadSavedRouters()

        // Load SNMP vendor profiles
        try {
            val profilesJson = getApplication<Application>().assets.open("vendor_profiles.json")
                .bufferedReader().use { it.readText() }
            if (profilesJson.isNotBlank()) {
                snmpClient.loadVendorProfilesFromJson(profilesJson)
            }
        } catch (e: Exception) { }

        // Hapus api_base dari prefs
        try { prefs.edit().remove("api_base").apply() } catch (_: Exception) {}

        // ── Pre-load OLT dari Room DB ──────────────────
        viewModelScope.launch {
            try {
                val cachedOlts = withContext(Dispatchers.IO) {
                    db.oltDao().getAllOltsWithPons()
                }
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
                                    // The relation joins on the PON's index alone, which OLTs of one layout share.
                                    onuList = ponWithOnus.onus.filter { it.oltId == oltWithPons.olt.id }.map { onuEntity ->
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

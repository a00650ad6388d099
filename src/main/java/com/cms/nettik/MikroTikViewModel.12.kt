package com.cms.nettik

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("mikrotik_config", Context.MODE_PRIVATE)

    private val _savedRouters = MutableStateFlow<List<RouterConfig>>(emptyList())
    private val _activeRouterIndex = MutableStateFlow(0)
    private val _liveReportVersion = MutableStateFlow(
        application.getSharedPreferences("mikrotik_config", Context.MODE_PRIVATE).getString("live_report_version", "v6") ?: "v6"
    )

    private val _selectedInterface = MutableStateFlow<String?>(
        prefs.getString("selected_interface", "") ?: ""
    )
    val selectedInterface: StateFlow<String?> = _selectedInterface

    fun setLiveReportVersion(v: String) {
        // Only "v6", "v7" and "disabled" are accepted
        if (v != "v6" && v != "v7" && v != "disabled") return
        _liveReportVersion.value = v
        prefs.edit().putString("live_report_version", v).apply()
    }

    fun setSelectedInterface(name: String?) {
        _selectedInterface.value = name
        // Null is stored as "", so after a reload the value is "" rather than null.
        prefs.edit().putString("selected_interface", name ?: "").apply()
    }

    fun saveShowOltShortcut(enabled: Boolean) {
        setShowOltShortcut(enabled)
        prefs.edit().putBoolean("show_olt", enabled).apply()
    }

    private fun loadSavedRouters() {
        val set = prefs.getStringSet("saved_routers", null)
        // Legacy migration runs only while "saved_routers" is absent. With a blank legacy host
        // nothing is written, so the check repeats on every load.
        if (set == null) {
            // Migrate single legacy config
            val host = prefs.getString("dnsname_hotspot", "") ?: ""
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
            _savedRouters.value = set.mapNotNull { deserializeRouter(it) }
        }
        // Not checked against the list size. getSavedRouterConfig falls back to the legacy keys
        // when it is out of range.
        _activeRouterIndex.value = prefs.getInt("active_router_index", 0)
    }

    private fun saveRouterList() {
        // Kept as a string set, so identical entries collapse into one and the order read back may
        // differ from the list order.
        val serialized = _savedRouters.value.map { serializeRouter(it) }.toSet()
        prefs.edit().putStringSet("saved_routers", serialized).apply()
    }

    /**
     * Fields are joined with "||"; only the label has "||" collapsed to "|". Example: label "a",
     * host "h", port "8728", user "u", pass "p" gives "a||h||8728||u||p".
     */
    private fun serializeRouter(r: RouterConfig): String =
        listOf(r.label.replace("||", "|"), r.host, r.port, r.user, r.pass).joinToString("||")

    /**
     * Fields are read by position (label, host, port, user, pass), matching serializeRouter; a
     * missing field falls back to a default, so a short string still yields a router.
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

    fun addOrUpdateRouter(index: Int?, router: RouterConfig) {
        val list = _savedRouters.value.toMutableList()
        // A null or out-of-range index appends instead of replacing.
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
            // Keeps the active index inside the shrunken list. With 3 routers and active 2,
            // removing one clamps it to 1. With an empty list, -1 is raised to 0.
            val newIdx = _activeRouterIndex.value.coerceAtMost(list.size - 1).coerceAtLeast(0)
            _activeRouterIndex.value = newIdx
            prefs.edit().putInt("active_router_index", newIdx).apply()
            connectToRouter()
        }
    }

    fun setActiveRouter(index: Int) {
        if (index in _savedRouters.value.indices) {
            _activeRouterIndex.value = index
            prefs.edit().putInt("active_router_index", index).apply()
            connectToRouter()
        }
    }

    // ── App Login ─────────────────────────────────────────────────────────────
    fun performAppLogin(user: String, pass: String): Boolean {
        // Unset credentials default to "admin"/"admin", which clearAppLogin restores by removing
        // the keys.
        val savedU = prefs.getString("app_user", "admin") ?: "admin"
        val savedP = prefs.getString("app_pass", "admin") ?: "admin"
        return if (user == savedU && pass == savedP) {
            setAppLoggedIn(true)
            true
        } else false
    }

    /**
     * Writes only the legacy keys, not the saved router list, so these values are used only when
     * no saved router is active.
     */
    fun saveRouterConfig(config: RouterConfig) = prefs.edit().apply {
        putString("dnsname_hotspot", config.host)
        putString("router_port",     config.port)
        putString("router_user",     config.user)
        putString("router_pass",     config.pass)
    }.apply().also { connectToRouter() }

    /**
     * Values come from the active saved router first. The legacy keys are read only when the index
     * falls outside the list.
     */
    fun getSavedRouterConfig() = RouterConfig(
        host  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.host  ?: prefs.getString("dnsname_hotspot", "") ?: "",
        port  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.port  ?: prefs.getString("router_port", "8728") ?: "8728",
        user  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.user  ?: prefs.getString("router_user", "") ?: "",
        pass  = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.pass  ?: prefs.getString("router_pass", "") ?: "",
        label = _savedRouters.value.getOrNull(_activeRouterIndex.value)?.label ?: prefs.getString("dnsname_hotspot", "") ?: ""
    )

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

    fun clearAppLogin() =
        prefs.edit().apply {
            remove("app_user")
            remove("app_pass")
        }.apply()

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
        setAcsEnabled(enabled)
    }

    fun getSavedAcsConfig(): AcsConfig {
        return AcsConfig(
            enabled  = prefs.getBoolean("acs_enabled", false),
            host     = prefs.getString("acs_host", "") ?: "",
            port     = prefs.getString("acs_port", "7557") ?: "7557",
            protocol = prefs.getString("acs_protocol", "http") ?: "http",
            username = prefs.getString("acs_user", "") ?: "",
            password = prefs.getString("acs_pass", "") ?: ""
        )
    }

    /**
     * Runs on the IO dispatcher. Any exception is returned as (false, message) instead of being
     * thrown.
     */
    suspend fun disableWanConnection(deviceId: String?, connectionIndex: Int, connectionType: String?): Pair<Boolean,String?> {
        return try {
            withContext(Dispatchers.IO) {
                disableWanConnectionBlock(connectionType, connectionIndex, this@MikroTikViewModel, deviceId)
            }
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

}

package com.cms.nettik

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private var expiringPppLoadedAt: Long? = null
    private var oltLoadedAt: Long? = null

    private val prefs: SharedPreferences = application.getSharedPreferences("mt_prefs", Context.MODE_PRIVATE)

    // How long a loaded list stays fresh before it is fetched again
    private val LIST_TTL_MS = 5 * 60 * 1000L

    val snmpClient = SnmpClient()

    // ── OLT state ─────────────────────────────────────────────────────────────
    private val _olts = MutableStateFlow<List<Olt>>(emptyList())
    private val _snmpProgress = MutableStateFlow<Map<String, SnmpProgress>>(emptyMap()) // oltId → progress
    val snmpProgress: StateFlow<Map<String, SnmpProgress>> = _snmpProgress.asStateFlow()

    fun ensureExpiringPppLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Skips the fetch while the last success is under five minutes old, e.g. loaded at 10:00,
        // a call at 10:04 returns early and one at 10:05 refetches. The timestamp is set only
        // after a successful fetch, so a failure retries on the next call.
        if (!force && expiringPppLoadedAt != null && now - (expiringPppLoadedAt ?: 0L) < LIST_TTL_MS) return
        viewModelScope.launch {
            try {
                fetchExpiringPppUsers()
                expiringPppLoadedAt = System.currentTimeMillis()
            } catch (e: Exception) {
            }
        }
    }

    fun ensureOltLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // The timestamp is set inside fetchOltList, so a failed load leaves it unset and the next
        // call fetches again.
        if (!force && oltLoadedAt != null && now - (oltLoadedAt ?: 0L) < LIST_TTL_MS) return
        viewModelScope.launch {
            try {
                fetchOltList()
            } catch (e: Exception) {
            }
        }
    }

    suspend fun fetchOltList() {
        setOltLoading(true)
        try {
            val configured = loadSavedOlts()
            if (configured.isNotEmpty()) {
                // Keep PONs already discovered for OLTs that are still configured
                val merged = configured.map { olt ->
                    val existing = _olts.value.firstOrNull { it.id == olt.id }
                    // An OLT whose discovered PON list is empty takes the freshly loaded entry,
                    // which has no PONs.
                    if (existing != null && existing.pons.isNotEmpty()) olt.copy(pons = existing.pons) else olt
                }
                _olts.value = merged
            } else {
                // Discovered OLTs are only held in memory until an add, remove or update persists
                // the whole list.
                _olts.value = snmpClient.discoverOlts()
            }
            // Launched separately so the loading flag clears without waiting for every per-PON ONU
            // fetch, and the OLT list counts as loaded before those finish.
            viewModelScope.launch {
                _olts.value.forEach { olt ->
                    olt.pons.forEach { pon -> fetchOnusForPon(olt.id, pon.index) }
                }
            }
            oltLoadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
        } finally {
            setOltLoading(false)
        }
    }

    private fun loadSavedOlts(): List<Olt> {
        return try {
            val s = prefs.getString("saved_olts", null) ?: return emptyList()
            val arr = JSONArray(s)
            val out = mutableListOf<Olt>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The fallback id comes from the array position, so it stays stable only while the
                // saved order does.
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
        val id = "olt-${System.currentTimeMillis()}"
        val olt = Olt(id, host, community, port, label.ifBlank { host }, emptyList())
        val current = _olts.value.toMutableList()
        current.add(olt)
        _olts.value = current
        persistOltList(_olts.value)
    }

    /**
     * PONs are not saved; saved OLTs reload with no PONs until a refresh merges or discovers them.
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
        } catch (e: Exception) {
        }
    }

    fun updateOlt(updated: Olt) {
        try {
            val newList = _olts.value.map { olt ->
                if (olt.id == updated.id) updated.copy(pons = olt.pons) else olt
            }
            _olts.value = newList
            persistOltList(newList)
        } catch (e: Exception) {
        }
    }

    suspend fun testSnmp(host: String, community: String, port: Int = 161): Pair<Boolean, String> {
        return try {
            // sysDescr.0
            val v = snmpClient.snmpGet(host, community, "1.3.6.1.2.1.1.1.0", port)
            // A null reply is treated as no answer. On success the reply text is returned as the
            // message.
            if (v != null) Pair(true, v) else Pair(false, "No response")
        } catch (e: Exception) {
            Pair(false, e.message ?: "Error")
        }
    }
}

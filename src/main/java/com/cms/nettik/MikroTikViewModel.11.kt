package com.cms.nettik

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences =
        application.getSharedPreferences("mikrotik_prefs", Context.MODE_PRIVATE)

    val client = MikroTikClient()
    // SNMP client used for OLT polling
    private val snmpClient = SnmpClient()

    private val _olts = MutableStateFlow<List<Olt>>(emptyList())

    // Per-OLT runtime state maps
    private val _oltLoadingMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    private val _oltErrorMap = MutableStateFlow<Map<String, String>>(emptyMap())
    // Interface list (ifDescr) per OLT: map oltId -> list of (index, descr)
    private val _oltIfDescrMap = MutableStateFlow<Map<String, List<Pair<Int, String>>>>(emptyMap())
    // Raw SNMP walks per OLT: oltId -> list of (oid, value) pairs
    private val _oltSnmpRaw = MutableStateFlow<Map<String, List<Pair<String, String>>>>(emptyMap())
    // One-off action events (reboot / disablePon)
    private val _oltActionEvents = MutableSharedFlow<String>()

    // Utility: fetch interface descriptions (IF-MIB) for OLT and store mapping
    suspend fun fetchIfDescrForOlt(oltId: String) {
        try {
            // An unknown id returns without setting an error.
            val olt = _olts.value.find { it.id == oltId } ?: return
            // ifDescr base OID
            val base = "1.3.6.1.2.1.2.2.1.2"
            val rows = snmpClient.snmpWalk(olt.host, olt.community, base, olt.port)
            // rows are (oid, value) where oid ends with .ifIndex
            val mapped = rows.mapNotNull { (oid, value) ->
                try {
                    // The last OID arc is the ifIndex, so "1.3.6.1.2.1.2.2.1.2.7" gives 7. Rows
                    // whose last arc is not a number are dropped.
                    val idx = oid.substringAfterLast('.') .toIntOrNull()
                    if (idx != null) idx to value else null
                } catch (e: Exception) {
                    null
                }
            }.sortedBy { it.first }
            // Only this OLT's entry is replaced. The entries for other OLTs are kept.
            _oltIfDescrMap.value = _oltIfDescrMap.value + (oltId to mapped)
        } catch (e: Exception) {
            // On failure the previous interface list for this OLT is left as it was.
            _oltErrorMap.value = _oltErrorMap.value + (oltId to (e.message ?: "Error reading IF-MIB"))
        }
    }

    // Perform SNMP walks for multiple vendor-specific OIDs and store raw results
    fun fetchSnmpWalksForOlt(oltId: String) {
        viewModelScope.launch {
            try {
                // An unknown id records nothing: no raw data and no error.
                val olt = _olts.value.find { it.id == oltId } ?: return@launch
                // set loading
                _oltLoadingMap.value = _oltLoadingMap.value + (oltId to true)
                // detect vendor
                val vendor = try {
                    // If detection fails, only the four standard roots are walked, since "default"
                    // adds no vendor root.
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

                    when (vendor) {
                        "huawei" -> roots.add("1.3.6.1.4.1.2011") // common Huawei root
                        "zte" -> roots.add("1.3.6.1.4.1.3902")   // common ZTE root
                        "hsgq" -> roots.add("1.3.6.1.4.1.50224") // HSGQ root enterprise
                        else -> Unit
                    }

                    val collected = mutableListOf<Pair<String, String>>()
                    // Duplicate roots are walked once, and a failing root is skipped so the rows
                    // from the other roots are kept.
                    for (r in roots.distinct()) {
                        try {
                            val rows = snmpClient.snmpWalk(olt.host, olt.community, r, olt.port)
                            if (rows.isNotEmpty()) collected.addAll(rows)
                        } catch (e: Exception) {
                            // ignore per-root failures
                        }
                    }

                    _oltSnmpRaw.value = _oltSnmpRaw.value + (oltId to collected)
                } catch (e: Exception) {
                    // On failure the raw list for this OLT becomes a single ("error", message)
                    // pair in place of OID rows.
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
                // With no collector subscribed, the event is dropped because the flow has no
                // replay or buffer.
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
        // apply() writes to disk in the background, and later reads see the new value at once.
        prefs.edit().putString("isp_name", name).apply()
    }

    fun getIspName(): String = prefs.getString("isp_name", "Your ISP") ?: "Your ISP"

    // ==================== ISP Address ====================

    fun saveIspAddress(addr: String) {
        prefs.edit().putString("isp_address", addr).apply()
    }

    fun getIspAddress(): String = prefs.getString("isp_address", "Jl. Contoh No.1 — Kota, Negara") ?: "Jl. Contoh No.1 — Kota, Negara"

    // ==================== ISP Phone ====================

    fun saveIspPhone(phone: String) {
        prefs.edit().putString("isp_phone", phone).apply()
    }

    fun getIspPhone(): String = prefs.getString("isp_phone", "+62 812 3456 7890") ?: "+62 812 3456 7890"
    
}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    val snmpClient: SnmpClient
    private val _oltLoadingMap: MutableStateFlow<Map<String, Boolean>>
    val _olts: MutableStateFlow<List<Olt>>
    private val _ponLoadingMap: MutableStateFlow<Map<String, Map<Int, Boolean>>>
    private val _oltErrorMap: MutableStateFlow<Map<String, String?>>
    private val _ponLastPolled: MutableStateFlow<Map<String, Map<Int, Long>>>
    private val _oltLastPolled: MutableStateFlow<Map<String, Long>>
    private val PON_TTL_MS: Long

    /**
     * Refreshes the ONUs of one PON port on one OLT, skipping the poll when the port is
     * already loading or was polled within [PON_TTL_MS], unless [force] is set.
     */
    suspend fun fetchOnusForPon(oltId: String, ponIndex: Int, fields: Set<String>, force: Boolean = true) {
        val current = _olts.value
        // An unknown oltId returns before any loading, error or timestamp state is touched.
        val olt = current.find { it.id == oltId } ?: return
        val alreadyPonLoading = _ponLoadingMap.value[oltId]?.get(ponIndex) ?: false
        if (alreadyPonLoading && !force) return
        val lastPonMap = _ponLastPolled.value[oltId] ?: emptyMap()
        val lastPon = lastPonMap[ponIndex]
        val now = System.currentTimeMillis()
        // Force defaults to true, so the loading and TTL checks only apply when a caller passes
        // false.
        if (!force && lastPon != null && now - lastPon < PON_TTL_MS) return

        _oltLoadingMap.value = _oltLoadingMap.value + (oltId to true)
        val curPonMap = _ponLoadingMap.value[oltId] ?: emptyMap()
        _ponLoadingMap.value = _ponLoadingMap.value + (oltId to curPonMap + (ponIndex to true))

        try {
            val onus = snmpClient.fetchOnusForPon(olt, ponIndex, fields)
            // The OLT list read before the SNMP call is the one that gets updated.
            val newOlts = current.map { o ->
                if (o.id != oltId) o else {
                    val newPons = o.pons.map { p ->
                        if (p.index != ponIndex && p.rawIndex != ponIndex) p
                        else {
                            val total = onus.size
                            // Any status containing "online" in any case counts; e.g. 10 ONUs with
                            // 7 online gives 3 offline.
                            val online = onus.count { onu -> onu.status.equals("online", true) || onu.status.contains("online", true) }
                            val offline = (total - online).coerceAtLeast(0)
                            p.copy(onus = onus, onuCount = total, onlineCount = online, offlineCount = offline)
                        }
                    }
                    o.copy(pons = newPons)
                }
            }
            _olts.value = newOlts
            val existingPonMap = _ponLastPolled.value[oltId] ?: emptyMap()
            // Timestamps are stored only after a successful fetch, so a failed poll is not held
            // back by the TTL.
            _ponLastPolled.value = _ponLastPolled.value + (oltId to (existingPonMap + (ponIndex to System.currentTimeMillis())))
            _oltLastPolled.value = _oltLastPolled.value + (oltId to System.currentTimeMillis())
            _oltErrorMap.value = _oltErrorMap.value + (oltId to null)
            // Optical levels load in the background and are not awaited.
            viewModelScope.launch(Dispatchers.IO) { fetchOnuOpticalInRange(oltId) }
        } catch (e: Exception) {
            _oltErrorMap.value = _oltErrorMap.value + (oltId to (e.message ?: "Error loading ONUs"))
        } finally {
            // Runs on success and failure alike, so the flags cannot stay set.
            _oltLoadingMap.value = _oltLoadingMap.value + (oltId to false)
            val existing = _ponLoadingMap.value[oltId] ?: emptyMap()
            _ponLoadingMap.value = _ponLoadingMap.value + (oltId to (existing + (ponIndex to false)))
        }
    }

}

package com.cms.nettik

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private val LIST_TTL_MS = 60_000L

    private val ACS_LIST_TTL_MS = 60_000L

    private var hotspotLoadedAt: Long? = null

    private var acsLoadedAt: Long? = null

    private val _acsDevices = MutableStateFlow<List<AcsDeviceDetail>>(emptyList())

    private val _deviceJsonMap = MutableStateFlow<Map<String, String>>(emptyMap())

    val deviceJsonMap: kotlinx.coroutines.flow.StateFlow<Map<String, String>> = _deviceJsonMap

    /**
     * Held in Compose state so the UI recomposes when the connection flags change.
     */
    private val wsConnectedState = mutableStateOf(false)

    private val wsConnectingState = mutableStateOf(false)

    private var wsConnected: Boolean
        get() = wsConnectedState.value
        set(value) { wsConnectedState.value = value }

    private var wsConnecting: Boolean
        get() = wsConnectingState.value
        set(value) { wsConnectingState.value = value }

    private val _liveReportStats = MutableStateFlow(LiveReportStats())

    val liveReportStats: kotlinx.coroutines.flow.StateFlow<LiveReportStats> = _liveReportStats

    private val _liveReportVersion = MutableStateFlow("none")

    val liveReportVersion: kotlinx.coroutines.flow.StateFlow<String> = _liveReportVersion

    /**
     * The buffer lets emits go through while collectors lag. With no collector, events are
     * dropped.
     */
    private val _reconnectEvent = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val reconnectEvent: kotlinx.coroutines.flow.SharedFlow<String> = _reconnectEvent

    private val _wanAutoFillEvent = MutableSharedFlow<String>(extraBufferCapacity = 4)

    val wanAutoFillEvent: kotlinx.coroutines.flow.SharedFlow<String> = _wanAutoFillEvent

    fun ensureHotspotLoaded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        val last = hotspotLoadedAt
        // Skips the reload if the last load was under 60 seconds ago, unless forced.
        if (!force && last != null && now - last < LIST_TTL_MS) return
        viewModelScope.launch { try { fetchHotspotUsers() } catch (_: Exception) {} }
    }

    suspend fun getAcsDevicesCached(force: Boolean = false): Pair<Boolean, List<AcsDeviceDetail>> {
        return try {
            val now = System.currentTimeMillis()
            val last = acsLoadedAt
            // A cached list is reported as success even when empty. A failed fetch leaves the
            // cache and timestamp untouched, so the next call retries.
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
                        // Index paths attach without a dot: prefix "wan" and index 2 give
                        // "wan[2]", and a top-level array gives "[0]".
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

    fun findFirstInFlat(flat: Map<String, String>, vararg keys: String): String {
        for (k in keys) {
            val v = flat[k]
            // Keys are tried in the given order, and blank values fall through to the next key.
            if (!v.isNullOrBlank()) return v
        }
        return ""
    }

    fun findByKeyword(flat: Map<String, String>, vararg keywords: String): String {
        val lowerKeys = keywords.map { it.lowercase() }
        for ((k, v) in flat) {
            if (v.isBlank()) continue
            val lk = k.lowercase()
            // Returns the first non-blank entry in the map's iteration order whose lowercased key
            // contains any keyword as a substring.
            for (kw in lowerKeys) if (lk.contains(kw)) return v
        }
        return ""
    }

    fun refreshAcsDevices() {
        viewModelScope.launch { try { getAcsDevicesCached(force = true) } catch (_: Exception) {} }
    }

    private fun buildWsUrl(cfg: AcsConfig): String {
        val scheme = when {
            cfg.protocol.lowercase() == "https" -> "wss"
            cfg.protocol.lowercase() == "http" -> "ws"
            // This check is case-sensitive. Any protocol not matched here falls back to plain
            // "ws".
            cfg.protocol.startsWith("https") -> "wss"
            else -> "ws"
        }
        val base = "$scheme://${cfg.host}:${cfg.port}/events/ws"
        return base
    }

}

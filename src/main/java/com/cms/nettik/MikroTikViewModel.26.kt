package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private val client = MikroTikClient()

    private val _hotspotServers = MutableStateFlow<List<String>>(emptyList())
    private val _activeUsers = MutableStateFlow<List<ActiveUser>>(emptyList())
    private val _hotspotCookies = MutableStateFlow<List<HotspotCookie>>(emptyList())
    private val _ipPools = MutableStateFlow<List<String>>(listOf("none"))

    // Format CPU frequency from heterogeneous router string representations to a concise label
    private fun formatCpuFreq(raw: String?): String? {
        if (raw == null || raw.isBlank()) return null
        val s = raw.trim()
        // Try to extract a numeric component
        val m = Regex("[-+]?[0-9]+(?:[.,][0-9]+)?").find(s)?.value?.replace(',', '.')
        val num = m?.toDoubleOrNull()
        // Text with no digits is returned trimmed and unchanged.
        return if (num != null) {
            val lower = s.lowercase()
            when {
                // Locale.US keeps the decimal separator a point whatever the device locale is.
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
                // Must come after the ghz, mhz and khz checks, since those strings also contain
                // "hz". Example: 2400000000 Hz gives "2400.00 MHz".
                lower.contains("hz") -> {
                    val mhz = num / 1_000_000.0
                    if (mhz >= 1.0) String.format(java.util.Locale.US, "%.2f MHz", mhz)
                    else String.format(java.util.Locale.US, "%.3f MHz", mhz)
                }
                else -> {
                    // A bare number is read as MHz. Example: "1200" gives "1.20 GHz", and "800"
                    // gives "800 MHz".
                    if (num >= 1000.0) String.format(java.util.Locale.US, "%.2f GHz", num / 1000.0)
                    else String.format(java.util.Locale.US, "%d MHz", num.toInt())
                }
            }
        } else s
    }

    /**
     * Errors are not caught here, so the caller gets them and the list keeps its old value.
     */
    suspend fun fetchActiveUsers() {
        @Suppress("UNCHECKED_CAST")
        val hsActive = client.execute("/ip/hotspot/active/print") as List<Map<String, String>>
        @Suppress("UNCHECKED_CAST")
        val pppActive = client.execute("/ppp/active/print") as List<Map<String, String>>

        // Hotspot sessions come before PPP sessions. PPP entries take the user from "name", not
        // "user".
        val availableUsers = hsActive.map {
            ActiveUser(it[".id"] ?: "", it["user"] ?: "", it["address"] ?: "", it["uptime"] ?: "", "Hotspot")
        } + pppActive.map {
            ActiveUser(it[".id"] ?: "", it["name"] ?: "", it["address"] ?: "", it["uptime"] ?: "", "PPPoE")
        }
        _activeUsers.value = availableUsers
    }

    suspend fun fetchHotspotCookies() {
        // Any failure leaves the previous cookie list in place.
        try {
            @Suppress("UNCHECKED_CAST")
            val res = client.execute("/ip/hotspot/cookie/print") as List<Map<String, String>>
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

    fun removeHotspotCookie(id: String) = viewModelScope.launch {
        client.execute("/ip/hotspot/cookie/remove", props = mapOf("numbers" to id))
        // Skipped if the remove call throws.
        fetchHotspotCookies() // Refresh list
    }

    suspend fun fetchIpPools() {
        @Suppress("UNCHECKED_CAST")
        val pools = client.execute("/ip/pool/print") as List<Map<String, String>>
        // "none" always comes first. distinct() drops a pool that is also named "none".
        _ipPools.value = (listOf("none") + pools.mapNotNull { it["name"] }).distinct()
    }

    suspend fun fetchHotspotServers() {
        try {
            @Suppress("UNCHECKED_CAST")
            val srv = client.execute("/ip/hotspot/print") as List<Map<String, String>>
            val names = srv.mapNotNull { it["name"] }.distinct()
            // With no named servers the list falls back to "all". On failure the previous list
            // stays.
            _hotspotServers.value = if (names.isEmpty()) listOf("all") else names
        } catch (_: Exception) {
            // keep previous
        }
    }
}

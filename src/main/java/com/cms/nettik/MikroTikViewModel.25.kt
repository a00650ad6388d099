package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    val client = MikroTikClient()

    // Per-interface traffic history trackers
    private val lastRxBytes = mutableMapOf<String, Long>()
    private val lastTxBytes = mutableMapOf<String, Long>()
    private val trafficHistory = mutableMapOf<String, MutableList<Float>>()
    private val trafficHistoryTx = mutableMapOf<String, MutableList<Float>>()

    private val _dashboardStats = MutableStateFlow(DashboardStats())
    private val _activeUsers = MutableStateFlow<List<ActiveUser>>(emptyList())
    private val _selectedInterface = MutableStateFlow<String?>(null)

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

            // A counter that went backwards (reset or reboot) gives 0 instead of a negative rate.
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
            // Example: previous point 1000, new rate 2000 gives 0.6 * 1000 + 0.4 * 2000 = 1400.
            val smoothedRx = if (rxHistList.isNotEmpty()) {
                rxHistList.last() * alpha + (1 - alpha) * currentRxBps
            } else currentRxBps

            rxHistList.add(smoothedRx)
            // Keeps at most 40 points, dropping the oldest.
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
                rxBytes = currentRx,
                txBytes = currentTx,
                rxRateHistory = rxHistList.toList(),
                txRateHistory = txHistList.toList()
            )
        }

        // When sysRes is empty nothing is published and the selection is left alone, but the byte
        // counters and histories above were already advanced for this poll.
        if (sysRes.isNotEmpty()) {
            val res = sysRes[0]
            // Rows carrying name and value are folded into a name-to-value map. Otherwise the
            // first row is used as-is.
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
                        // Readings above 1000 are taken as millivolts, e.g. 24100 becomes 24.1.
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
                        cleanVal > 10 -> String.format("%.0f MHz", cleanVal * 1_000) // Mungkin versi GHz
                        else -> "${cleanVal} Unit"
                    }
                } catch (e: Exception) {
                    "--"
                }
            }

            // The first key present, in this order, wins.
            val cpuFreqKeys = listOf("cpu-frequency", "cpu-frequency-mhz", "cpu-frequency-khz", "cpu-frequency-hz", "cpu-frequency-ghz", "cpu-freq", "cpu-speed", "cpu")
            val cpuFreqDisplay = cpuFreqKeys
                .mapNotNull { res[it] }
                .firstOrNull()
                .let { formatCpuFreq(it) } ?: "--"

            _dashboardStats.value = DashboardStats(
                uptime = formatMikrotikUptime(res["uptime"] ?: "0s"),
                cpuLoad = "${res["cpu-load"] ?: "0"}%",
                freeMemory = fetchDashboardStatsFormatBytesShort(res["free-memory"]?.toLongOrNull() ?: 0L),
                totalMemory = fetchDashboardStatsFormatBytesShort(res["total-memory"]?.toLongOrNull() ?: 0L),
                freeDiskSpace = fetchDashboardStatsFormatBytesShort(res["free-hdd-space"]?.toLongOrNull() ?: 0L),
                totalDiskSpace = fetchDashboardStatsFormatBytesShort(res["total-hdd-space"]?.toLongOrNull() ?: 0L),
                version = res["version"] ?: res["platform"] ?: "-",
                architecture = archName,
                cpuCount = cpuCountInt,
                cpuFreqHz = cpuFreqDisplay,
                boardName = res["board-name"] ?: "unknown",
                temperature = healthData["temperature"]?.let { "${it}°C" } ?: "--",
                voltage = voltageFormatted ?: "--",
                hotspotUsers = _activeUsers.value.count { it.service == "Hotspot" },
                pppoeUsers = _activeUsers.value.count { it.service == "PPPoE" },
                interfaces = formattedTraffic
            )

            // Default active tracking interface state configuration
            if (_selectedInterface.value == null || formattedTraffic.none { it.name == _selectedInterface.value }) {
                // Falls back to the first interface, or null when none matched.
                _selectedInterface.value = formattedTraffic.firstOrNull()?.name
            }
        }
    }

    private fun fetchDashboardStatsFormatBytesShort(bytes: Long): String {
        // Zero or negative sizes show "0 MB".
        if (bytes <= 0L) return "0 MB"
        val kb = 1024L
        val mb = kb * 1024L
        val gb = mb * 1024L

        return when {
            // Below 1 GB, whole MB are truncated. Example: 1610612736 bytes shows "1.5 GB".
            bytes >= gb -> String.format("%.1f GB", bytes.toDouble() / gb.toDouble())
            else -> String.format("%d MB", bytes / mb)
        }
    }
}

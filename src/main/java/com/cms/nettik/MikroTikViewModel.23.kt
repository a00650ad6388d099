package com.cms.nettik

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    val client = MikroTikClient()

    private val _liveReportVersion = MutableStateFlow("")

    private val _reconnectEvent = MutableSharedFlow<String>()

    private var pollingJob: Job? = null

    suspend fun testConnection(host: String, port: Int, user: String, pass: String): Pair<Boolean, String?> {
        return try {
            val success = client.connect(host, port, user, pass)
            val error = if (!success) client.getLastError() else null
            // Closes the test link even when connect returned false.
            client.disconnect()
            Pair(success, error)
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    fun connectToRouter() {
        // isConnecting is set synchronously below, before any coroutine runs, so a second call
        // made before the first launch starts still returns here. The finally block clears it on
        // success, failure and exception.
        if (isConnecting) return // Prevent double connection

        val config = savedRouterConfig
        if (config.host.isEmpty()) return

        // Stops the previous poller so a reconnect never leaves two polling loops running.
        pollingJob?.cancel()
        
        isConnecting = true
        viewModelScope.launch {
            _reconnectEvent.emit("Mencoba koneksi ke ${config.host}...")
        }

        viewModelScope.launch {
            isRefreshing = true
            isLoading = true
            try {
                // Non-numeric or empty port text falls back to 8728, e.g. "abc" -> 8728.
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
                    errorMessage = client.getLastError()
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
        // Without a connection, a refresh becomes a full connect.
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
            
            // Nested so a live report failure is swallowed and never logged as a fetch error.
            try {
                fetchLiveReport()
            } catch (e: Exception) {
                // Ignore report errors in background sync
            }
        } catch (e: Exception) {
            Log.e("MikroTik", "Fetch Error: ${e.message}")
        }
    }
}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    data class LiveReportStats(
        val todayVcr: Int = 0,
        val monthVcr: Int = 0,
        val todayIncome: Double = 0.0,
        val monthIncome: Double = 0.0
    )

    val client = MikroTikClient()

    private val _hotspotProfiles =
        MutableStateFlow<List<MikroTikProfile>>(emptyList())
    private val _pppoeProfiles =
        MutableStateFlow<List<MikroTikProfile>>(emptyList())

    private var pollingJob: Job? = null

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
            // Blank prices become "0" so the comma-separated fields keep their positions.
            val getPrice = price.ifBlank { "0" }
            val getSPrice = sellingPrice.ifBlank { "0" }
            val lockFrag = if (lockUser == "Enable") {
                "; [:local mac \$\"mac-address\"; /ip hotspot user set mac-address=\$mac [find where name=\$user]]"
            } else ""
            val putLine = ":put (\",$expmode,$getPrice,$validity,$getSPrice,,$lockUser,\"); "
            // Creates a scheduler named after the user with the validity as its interval, waits
            // 2s, reads its next-run, stores that as the user's comment and removes the scheduler.
            // This runs only when the comment is empty or starts with "vc" or "up".
            val coreNoRecord = """{:local comment [ /ip hotspot user get [/ip hotspot user find where name="${'$'}user"] comment]; :local ucode [:pic ${'$'}comment 0 2]; :if (${'$'}ucode = "vc" or ${'$'}ucode = "up" or ${'$'}comment = "") do={ :local date [ /system clock get date ];:local year [ :pick ${'$'}date 0 4 ];:local month [ :pick ${'$'}date 5 7 ]; /sys sch add name="${'$'}user" disable=no start-date=${'$'}date interval="$validity"; :delay 2s; :local exp [ /sys sch get [ /sys sch find where name="${'$'}user" ] next-run]; :local getxp [len ${'$'}exp]; :if (${'$'}getxp = 15) do={ :local d [:pic ${'$'}exp 0 6]; :local t [:pic ${'$'}exp 7 16]; :local s ("/"); :local exp ("${'$'}d${'$'}s${'$'}year ${'$'}t"); /ip hotspot user set comment="${'$'}exp" [find where name="${'$'}user"];}; :if (${'$'}getxp = 8) do={ /ip hotspot user set comment="${'$'}date ${'$'}exp" [find where name="${'$'}user"];}; :if (${'$'}getxp > 15) do={ /ip hotspot user set comment="${'$'}exp" [find where name="${'$'}user"];}; /sys sch remove [find where name="${'$'}user"]""".trimIndent()
            val record =
                "; :local mac \$\"mac-address\"; :local time [/system clock get time ]; /system script add name=\"${'$'}date-|-${'$'}time-|-${'$'}user-|-$getPrice-|-${'$'}address-|-${'$'}mac-|-${validity}-|-$name-|-${'$'}comment\" owner=\"${'$'}month${'$'}year\" source=${'$'}date comment=mikhmon"
            // Any other expmode yields an empty script. Mode "0" yields a script only when a
            // non-zero price was given.
            return when (expmode) {
                "rem", "ntf" -> "$putLine$coreNoRecord$lockFrag }}"
                "remc", "ntfc" -> "$putLine$coreNoRecord$record$lockFrag }}"
                "0" -> if (expmode == "0" && getPrice != "0") ":put (\",,$getPrice,,,,noexp,$lockUser,\")$lockFrag" else ""
                else -> ""
            }
        } catch (e: Exception) { return "" }
    }

    fun deleteProfile(id: String, type: ProfileType) = viewModelScope.launch {
        setLoading(true)
        // Find profile name so we can remove its scheduler
        val profileName = try {
            if (type == ProfileType.HOTSPOT) _hotspotProfiles.value.find { it.id == id }?.name
            else _pppoeProfiles.value.find { it.id == id }?.name
        } catch (_: Exception) { null }

        val menu = if (type == ProfileType.HOTSPOT) "/ip/hotspot/user/profile/remove"
                   else "/ppp/profile/remove"
        client.execute(menu, listOf("=.id=$id"))
        // On failure, stop here so schedulers are left untouched.
        if (client.lastError != null) { setErrorMessage(client.lastError); setLoading(false); return@launch }

        // Remove matching scheduler
        if (!profileName.isNullOrBlank()) {
            try {
                @Suppress("UNCHECKED_CAST")
                val scheds = client.execute("/system/scheduler/print") as List<Map<String, String>>
                // Every scheduler whose name equals the profile name is removed. Per-item failures
                // are swallowed so one failure does not stop the rest.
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
        setLoading(false)
    }

    private fun formatMikrotikUptime(u: String): String {
        try {
            var w = Regex("""(\d+)w""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; var d = Regex("""(\d+)d""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; val h = Regex("""(\d+)h""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L; val m = Regex("""(\d+)m""").find(u)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            // Weeks fold into days, then 30-day months. For example, "5w2d3h" gives 37 days, shown
            // as "1 bulan 7 hari", keeping only the two largest units.
            d += w * 7; val months = d / 30; d = d % 30
            val parts = mutableListOf<String>(); if (months > 0) parts.add("$months bulan"); if (d > 0) parts.add("$d hari"); if (h > 0) parts.add("$h jam"); if (m > 0) parts.add("$m menit")
            return if (parts.isEmpty()) "0 menit" else parts.take(2).joinToString(" ")
        } catch (e: Exception) { return u }
    }

    // ── Logout / disconnect ─────────────────────────────────────────────
    fun logout() {
        pollingJob?.cancel()
        client.disconnect()
        setConnected(false)
        setAppLoggedIn(false)
    }

    /**
     * Unlike logout, this keeps the app login state and ignores disconnect errors.
     */
    fun forceDisconnect() {
        pollingJob?.cancel()
        try { client.disconnect() } catch (_: Exception) {}
        setConnected(false)
    }
}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    val client = MikroTikClient()
    private val _hotspotProfiles = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    private val _pppoeProfiles = MutableStateFlow<List<MikroTikProfile>>(emptyList())
    private val _parentQueues = MutableStateFlow<List<String>>(emptyList())

    /**
     * A failed request, no matching id or a missing password all give "" instead of throwing.
     */
    suspend fun fetchPppSecretPassword(id: String): String {
        return try {
            val res = client.execute("/ppp/secret/print", listOf("=.proplist=.id,name,password", "?.id=$id"))
            (res as? List<Map<String, String>>)?.firstOrNull()?.get("password") ?: ""
        } catch (_: Exception) { "" }
    }

    suspend fun fetchHotspotUserPassword(id: String): String {
        return try {
            val res = client.execute("/ip/hotspot/user/print", listOf("=.proplist=.id,name,password", "?.id=$id"))
            (res as? List<Map<String, String>>)?.firstOrNull()?.get("password") ?: ""
        } catch (_: Exception) { "" }
    }

    /**
     * Hotspot profiles are published before the PPP request, so a PPP failure throws with the
     * hotspot list already updated; only the parent queue step swallows errors.
     */
    suspend fun fetchProfiles() {
        // Hotspot profiles
        val hp = client.execute("/ip/hotspot/user/profile/print") as List<Map<String, String>>
        val hotspotList = mutableListOf<MikroTikProfile>()
        for (obj in hp) {
            val onLogin = obj["on-login"] ?: ""
            // Fields are positional: for "a,b,30d,s,5000" validity is "30d", startDate "s" and
            // price "5000"; a missing position becomes "".
            val onLoginSplit = onLogin.split(",")
            val validityPart = onLoginSplit.getOrNull(2) ?: ""
            val sched = onLoginSplit.getOrNull(3) ?: ""
            val price = onLoginSplit.getOrNull(4) ?: ""

            // First keyword found in the on-login script, "0" when none is present
            var detected = ""
            // "remc" and "ntfc" must be checked before "rem" and "ntf", because the shorter
            // keywords are substrings of the longer ones and would match first.
            val candidates = listOf("remc", "ntfc", "rem", "ntf")
            for (c in candidates) {
                if (onLogin.contains(c)) { detected = c; break }
            }
            if (detected == "") detected = "0"

            val parentQueue = obj["parent-queue"] ?: ""
            val addressPool = obj["address-pool"] ?: ""
            // This matches "Enable" case-sensitively anywhere in the script, while serverLock
            // ignores case.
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
                startDate = sched,
                validity = validityPart,
                price = price,
                sellingPrice = detected,
                alwaysCookie = alwaysCookieVal,
                serverLock = serverLockVal,
                parentQueue = parentQueue,
                addressPool = addressPool
            ))
        }
        _hotspotProfiles.value = hotspotList

        // PPP profiles
        val ppp = client.execute("/ppp/profile/print") as List<Map<String, String>>
        val pppoeList = mutableListOf<MikroTikProfile>()
        for (obj in ppp) {
            val onLogin = obj["on-login"] ?: ""
            val onLoginSplit = onLogin.split(",")
            val validityPart = onLoginSplit.getOrNull(2) ?: ""
            val sched = onLoginSplit.getOrNull(3) ?: ""
            val price = onLoginSplit.getOrNull(4) ?: ""

            // PPP profiles always get sharedUsers "1", and their remaining fields are left at the
            // defaults.
            pppoeList.add(MikroTikProfile(
                id = obj[".id"] ?: "",
                name = obj["name"] ?: "",
                rateLimit = obj["rate-limit"] ?: "",
                sharedUsers = "1",
                localAddress = obj["local-address"] ?: "",
                remoteAddress = obj["remote-address"] ?: "",
                type = ProfileType.PPPOE,
                startDate = sched,
                validity = validityPart,
                price = price
            ))
        }
        _pppoeProfiles.value = pppoeList

        // IP Pools
        fetchIpPools()

        // Parent queues
        try {
            // On failure the previous parent queue list stays as it was.
            val queues = client.execute("/queue/simple/print") as List<Map<String, String>>
            // toSet keeps first-seen order while dropping duplicate names, and "none" is always
            // the first entry.
            val names = queues.mapNotNull { it["name"] }.toSet().toList()
            _parentQueues.value = listOf("none") + names
        } catch (e: Exception) { }
    }

    suspend fun getSchedulerForName(name: String): PppUtils.SchedulerInfo? {
        return try {
            val scheds = client.execute("/system/scheduler/print") as List<Map<String, String>>
            val found = scheds.find { it["name"] == name }
            if (found != null) {
                val onEvent = found["on-event"] ?: ""
                val parsed = PppUtils.parseSchedulerOnevent(onEvent)
                // Fall back to the first quoted comma-separated value in the script
                val fallback = if (parsed == null) {
                    try {
                        // Captures the first quoted run that contains a comma, up to the next
                        // quote of either kind, so a value with 7 commas gives the 8 parts needed
                        // below.
                        val regex = Regex("[\"']([^\"']+,.*?)[\"']")
                        val m = regex.find(onEvent)
                        if (m != null) {
                            val expr = m.groupValues[1]
                            val parts = expr.split(",")
                            // Fewer than 8 parts gives no payload, and parts after the eighth are
                            // dropped.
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

                // The directly parsed payload wins, and the regex fallback is used only when it is
                // null.
                PppUtils.SchedulerInfo(
                    id = found[".id"] ?: "",
                    startDate = found["start-date"] ?: "",
                    interval = found["interval"] ?: "",
                    raw = onEvent,
                    parsed = parsed ?: fallback
                )
            } else null
        } catch (e: Exception) { null }
    }

}

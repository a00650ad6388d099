package com.cms.nettik

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private val client = MikroTikClient()

    // Profile edit flow: updates the profile on the router, adjusts its scheduler, then reloads the lists.
    fun editProfile(
        id: String,
        n: String,
        rl: String,
        su: String,
        la: String,
        ra: String,
        addressPool: String = "",
        expmode: String = "0",
        validity: String = "",
        price: String = "",
        sellingPrice: String = "",
        lockUser: String = "Disable",
        serverLock: String = "Disable",
        parentQueue: String = "",
        type: ProfileType,
    ) = viewModelScope.launch {
        setLoading(true)
        // Loading was already switched on, so it is cleared before returning for an empty id.
        if (id.isBlank()) {
            setLoading(false)
            return@launch
        }

        val params = mutableListOf<String>()
        params.add("=.id=$id")
        if (n.isNotBlank()) params.add("=name=$n")
        if (rl.isNotBlank()) params.add("=rate-limit=$rl")
        // A value of "none", in any case, leaves the address unchanged rather than sending it.
        if (la.isNotBlank() && la.lowercase() != "none") params.add("=local-address=$la")
        if (ra.isNotBlank() && ra.lowercase() != "none") params.add("=remote-address=$ra")
        // The address pool and shared users are sent only for Hotspot profiles. PPP profile sets
        // never include them.
        if (type == ProfileType.HOTSPOT && addressPool.isNotBlank()) params.add("=address-pool=$addressPool")

        val onLogin = buildOnLogin(expmode, price, sellingPrice, validity, lockUser, serverLock, n)
        // The on-login script is sent only when buildOnLogin returns text. An empty result leaves
        // the router's existing script as it is.
        if (onLogin.isNotBlank()) {
            params.add("=on-login=$onLogin")
        }

        if (parentQueue.isNotBlank()) params.add("=parent-queue=$parentQueue")
        if (type == ProfileType.HOTSPOT && su.isNotBlank()) params.add("=shared-users=$su")

        val command = if (type == ProfileType.HOTSPOT) "/ip/hotspot/user/profile/set" else "/ppp/profile/set"
        client.execute(command, params)

        // If the profile update fails, the flow stops here, so the scheduler is left untouched and
        // the lists are not reloaded.
        if (client.lastError != null) {
            setErrorMessage(client.lastError)
            setLoading(false)
            return@launch
        }

        // Update scheduler to match new expmode/validity for this profile (Hotspot only)
        try {
            if (type == ProfileType.HOTSPOT) {
                // If expmode indicates expiration/validity, ensure scheduler exists and is configured
                if (expmode != "0") {
                    // The start time can fall anywhere from 00:00:00 to 23:59:59.
                    val randomHour = (0..23).random()
                    val randomMinute = (0..59).random()
                    val randomSecond = (0..59).random()
                    val randomStart = String.format("%02d:%02d:%02d", randomHour, randomMinute, randomSecond)
                    // The interval seconds run from 10 to 59, so the interval lies between
                    // 00:02:10 and 00:02:59, for example 00:02:37.
                    val randomSM = (10..59).random()
                    val randomInterval = String.format("00:02:%02d", randomSM)

                    android.util.Log.d("MikroTik", "Updating scheduler for profile $n start-time=$randomStart interval=$randomInterval")

                    // For "rem" and "remc" expired users are removed. Any other non-zero mode
                    // keeps them with limit-uptime=1s.
                    val mode = if (expmode == "rem" || expmode == "remc") "remove" else "set limit-uptime=1s"

                    // The profile name sits inside a double-quoted script string, so it is
                    // escaped. The script reads each user's expiry date and time from its comment,
                    // acts only on users of this profile, and also drops their active sessions.
                    val bgservice = " :local dateint do={:local montharray ( \"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"07\",\"08\",\"09\",\"10\",\"11\",\"12\" );:local days [ :pick \$d 8 10 ];:local month [ :pick \$d 5 7 ];:local year [ :pick \$d 0 4 ];:local monthint ([ :find \$montharray \$month]);:local month (\$monthint + 1);:if ( [len \$month] = 1) do={:local zero (\"0\");:return [:tonum (\"\$year\$zero\$month\$days\")];} else={:return [:tonum (\"\$year\$month\$days\")];}}; " +
                        ":local timeint do={ :local hours [ :pick \$t 0 2 ]; :local minutes [ :pick \$t 3 5 ]; :return (\$hours * 60 + \$minutes) ; }; " +
                        ":local date [ /system clock get date ]; :local time [ /system clock get time ]; " +
                        ":local today [\$dateint d=\$date] ; :local curtime [\$timeint t=\$time] ; " +
                        ":foreach i in [ /ip hotspot user find where profile=\"${escapeScriptString(n)}\" ] do={ " +
                        ":local comment [ /ip hotspot user get \$i comment]; " +
                        ":local name [ /ip hotspot user get \$i name]; " +
                        ":local gettime [:pic \$comment 11 19]; " +
                        ":if ([:pic \$comment 3] = \"-\" and [:pic \$comment 6] = \"-\") do={:local expd [\$dateint d=\$comment] ; :local expt [\$timeint t=\$gettime] ; " +
                        ":if (((\$expd < \$today and \$expt < \$curtime) or (\$expd < \$today and \$expt > \$curtime) or (\$expd = \$today and \$expt < \$curtime)) ) do={ " +
                        "[ /ip hotspot user $mode \$i ]; [ /ip hotspot active remove [find where user=\$name] ];}} }"

                    // The scheduler is looked up by the new name n. If the profile was renamed, a
                    // scheduler under the old name is not found, and a new one is added.
                    val existing = getSchedulerForName(n)
                    val desiredComment = "Monitor Profile $n"
                    if (existing != null) {
                        val params = listOf(
                            "=.id=${existing.id}",
                            "=name=$n",
                            "=start-time=$randomStart",
                            "=interval=$randomInterval",
                            "=on-event=$bgservice",
                            "=disabled=no",
                            "=comment=$desiredComment",
                        )
                        client.execute("/system/scheduler/set", params)
                        // Scheduler errors are shown, but the flow goes on to reload the lists.
                        if (client.lastError != null) {
                            android.util.Log.e("MikroTik", "Scheduler set error for profile $n: ${client.lastError}")
                            setErrorMessage(client.lastError)
                        }
                    } else {
                        val params = listOf(
                            "=name=$n",
                            "=start-time=$randomStart",
                            "=interval=$randomInterval",
                            "=on-event=$bgservice",
                            "=disabled=no",
                            "=comment=$desiredComment",
                        )
                        client.execute("/system/scheduler/add", params)
                        if (client.lastError != null) {
                            android.util.Log.e("MikroTik", "Scheduler add error for profile $n: ${client.lastError}")
                            setErrorMessage(client.lastError)
                        }
                    }
                } else {
                    // expmode == 0 => ensure scheduler removed if exists
                    val existing = getSchedulerForName(n)
                    if (existing != null) {
                        client.execute("/system/scheduler/remove", listOf("=.id=${existing.id}"))
                        if (client.lastError != null) {
                            android.util.Log.e("MikroTik", "Scheduler remove error for profile $n: ${client.lastError}")
                            setErrorMessage(client.lastError)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // non-fatal: ignore scheduler update failure
        }

        // The 700 ms wait comes before every reload, including after a scheduler failure.
        delay(700)
        // Refresh profiles
        fetchProfiles()
        // Also refresh users and active sessions
        if (type == ProfileType.HOTSPOT) fetchHotspotUsers() else fetchPPPoEUsers()
        fetchActiveUsers()
        setLoading(false)
    }

    // Escapes a value for use inside a double-quoted RouterOS script string.
    private fun escapeScriptString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\$", "\\\$")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")

}

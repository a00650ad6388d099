package com.cms.nettik

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private val client = MikroTikClient()

    fun addProfile(
        n: String, rl: String, su: String, la: String, ra: String,
        addressPool: String = "",
        expmode: String = "0", validity: String = "", price: String = "",
        sellingPrice: String = "", lockUser: String = "Disable", serverLock: String = "Disable",
        parentQueue: String = "",
        type: ProfileType
    ) = viewModelScope.launch {
        setLoading(true)
        // Loading was already switched on, so it must be cleared before this early return. A blank
        // name sends nothing to the router.
        if (n.isBlank()) {
            setLoading(false)
            return@launch
        }

        val params = mutableListOf<String>()
        // Each API word has the form "=key=value"; the profile name is always the first one.
        params.add("=name=${n}")

        // Address-pool only for Hotspot profiles
        if (type == ProfileType.HOTSPOT && addressPool.isNotBlank()) {
            params.add("=address-pool=${addressPool}")
        }

        if (rl.isNotBlank()) params.add("=rate-limit=${rl}")
        // "none", in any letter case, is left out so the router keeps its default address.
        if (la.isNotBlank() && la.lowercase() != "none") params.add("=local-address=${la}")
        if (ra.isNotBlank() && ra.lowercase() != "none") params.add("=remote-address=${ra}")

        // Shared users only for Hotspot profiles
        if (type == ProfileType.HOTSPOT && su.isNotBlank()) params.add("=shared-users=${su}")

        val onLogin = buildOnLogin(expmode, price, sellingPrice, validity, lockUser, serverLock, n)
        // A blank on-login script is not sent at all rather than sent as an empty value.
        if (onLogin.isNotBlank()) params.add("=on-login=${onLogin}")
        if (parentQueue.isNotBlank()) params.add("=parent-queue=${parentQueue}")

        // status-autorefresh only relevant for Hotspot
        if (type == ProfileType.HOTSPOT) params.add("=status-autorefresh=1m")

        val cmd = if (type == ProfileType.HOTSPOT) "/ip/hotspot/user/profile/add" else "/ppp/profile/add"
        client.execute(cmd, params)

        // If the profile add failed, the scheduler steps and the list refresh are skipped, and
        // loading is cleared before returning.
        if (client.lastError != null) {
            setErrorMessage(client.lastError)
            setLoading(false)
            return@launch
        }

        // Scheduler handling (random start time with seconds, interval of 2 minutes plus 10-59 seconds)
        try {
            // Schedulers are only touched for Hotspot profiles; PPP profiles leave them as they
            // are.
            if (type == ProfileType.HOTSPOT) {
                if (expmode != "0") {
                    // A random start time spreads the per-profile schedulers over the day. For
                    // example, 7, 5 and 9 give "07:05:09".
                    val startHour = (0..23).random()
                    val startMin = (0..59).random()
                    val startSec = (0..59).random()
                    val startTime = String.format("%02d:%02d:%02d", startHour, startMin, startSec)
                    val intervalSec = (10..59).random() // 10..59
                    // intervalSec is in 10..59, so the interval runs from "00:02:10" to
                    // "00:02:59", and %02d never pads it.
                    val interval = String.format("00:02:%02d", intervalSec)
                    Log.d("MikroTik", "Creating scheduler for profile ${n} start-time=${startTime} interval=${interval}")

                    // "rem" and "remc" delete expired users; any other non-"0" mode keeps them but
                    // sets limit-uptime to 1s. Either way their active sessions are removed as
                    // well.
                    val schedulerCommand = if (expmode == "rem" || expmode == "remc") {
                        "remove"
                    } else {
                        "set limit-uptime=1s"
                    }

                    // RouterOS script that expires the profile's users whose comment holds a past date and time
                    val bgservice =
                        " :local dateint do={:local montharray ( \"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"07\",\"08\",\"09\",\"10\",\"11\",\"12\" );:local days [ :pick \$d 8 10 ];:local month [ :pick \$d 5 7 ];:local year [ :pick \$d 0 4 ];:local monthint ([ :find \$montharray \$month]);:local month (\$monthint + 1);:if ( [len \$month] = 1) do={:local zero (\"0\");:return [:tonum (\"\$year\$zero\$month\$days\")];} else={:return [:tonum (\"\$year\$month\$days\")];}}; :local timeint do={ :local hours [ :pick \$t 0 2 ]; :local minutes [ :pick \$t 3 5 ]; :return (\$hours * 60 + \$minutes) ; }; :local date [ /system clock get date ]; :local time [ /system clock get time ]; :local today [\$dateint d=\$date] ; :local curtime [\$timeint t=\$time] ; :foreach i in [ /ip hotspot user find where profile=\"${escapeRouterOsString(n)}\" ] do={ :local comment [ /ip hotspot user get \$i comment]; :local name [ /ip hotspot user get \$i name]; :local gettime [:pic \$comment 11 19]; :if ([:pic \$comment 3] = \"-\" and [:pic \$comment 6] = \"-\") do={:local expd [\$dateint d=\$comment] ; :local expt [\$timeint t=\$gettime] ; :if (((\$expd < \$today and \$expt < \$curtime) or (\$expd < \$today and \$expt > \$curtime) or (\$expd = \$today and \$expt < \$curtime)) ) do={ [ /ip hotspot user ${schedulerCommand} \$i ]; [ /ip hotspot active remove [find where user=\$name] ];}} }"

                    // The scheduler is keyed by the profile name, so an existing one is updated
                    // through its .id instead of being added again.
                    val existing = getSchedulerForName(n)
                    if (existing == null) {
                        val addParams = listOf(
                            "=name=${n}",
                            "=start-time=${startTime}",
                            "=interval=${interval}",
                            "=on-event=${bgservice}",
                            "=disabled=no",
                            "=comment=Monitor Profile ${n}"
                        )
                        client.execute("/system/scheduler/add", addParams)
                        if (client.lastError != null) {
                            Log.e("MikroTik", "Scheduler add error for profile ${n}: ${client.lastError}")
                            // A scheduler failure is only reported; the profile already exists, so
                            // the lists are still refreshed.
                            setErrorMessage(client.lastError)
                        }
                    } else {
                        val setParams = listOf(
                            "=.id=${existing.id}",
                            "=name=${n}",
                            "=start-time=${startTime}",
                            "=interval=${interval}",
                            "=on-event=${bgservice}",
                            "=disabled=no",
                            "=comment=Monitor Profile ${n}"
                        )
                        client.execute("/system/scheduler/set", setParams)
                        if (client.lastError != null) {
                            Log.e("MikroTik", "Scheduler set error for profile ${n}: ${client.lastError}")
                            setErrorMessage(client.lastError)
                        }
                    }
                } else {
                    // With expmode "0" the profile has no expiry, so any scheduler left under this
                    // name is removed.
                    val existing = getSchedulerForName(n)
                    if (existing != null) {
                        val removeParams = listOf("=.id=${existing.id}")
                        client.execute("/system/scheduler/remove", removeParams)
                        if (client.lastError != null) {
                            Log.e("MikroTik", "Scheduler remove error for profile ${n}: ${client.lastError}")
                            setErrorMessage(client.lastError)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore scheduler errors
        }

        delay(700)
        // Refresh appropriate lists
        fetchProfiles()
        // Only the user list that matches the profile type is reloaded.
        if (type == ProfileType.HOTSPOT) fetchHotspotUsers() else fetchPPPoEUsers()
        fetchActiveUsers()
        setLoading(false)
    }

    // Escapes a value for use inside a double-quoted RouterOS script string
    private fun escapeRouterOsString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\$", "\\\$")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

}

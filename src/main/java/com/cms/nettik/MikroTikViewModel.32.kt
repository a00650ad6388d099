package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

// This file holds one part of the MikroTikViewModel class. It covers the
// hotspot auto-expire scheduling, hotspot user enable/disable, and PPPoE
// secret creation. The members used here that are declared elsewhere in the
// class are:
//   fun setLoading(z: Boolean)
//   fun setErrorMessage(s: String?)
//   suspend fun fetchHotspotUsers()
//   suspend fun fetchPPPoEUsers()
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    val client = MikroTikClient()

    // One-time events
    private val _scheduleCreateComplete = MutableSharedFlow<String>()

    // ===================== Auto-expire schedule (untuk user expired hotspot) ======================

    fun createHotspotAutoExpireSchedule(name: String, interval: String) = viewModelScope.launch {
        setLoading(true)
        try {
            // The inner catch turns a failed scheduler add into a status message and returns. The
            // outer catch covers a throwing emit, and finally clears loading on every path.
            try {
                // RouterOS script; each ${'$'} yields a literal $ so the router, not Kotlin,
                // expands its variables. It reads each hotspot user's comment as "YYYY-MM-DD
                // HH:MM:SS" and removes users past that moment. A trailing " N" at index 19–21
                // sets limit-uptime to 1s instead of removing. Users already at 1s are counted
                // expired but left alone. timeint "01:02:03" gives 3723.
                val script = """
:local dateint do={:local montharray {"01";"02";"03";"04";"05";"06";"07";"08";"09";"10";"11";"12"};:local days [ :pick ${'$'}d 8 10 ];:local month [ :pick ${'$'}d 5 7 ];:local year [ :pick ${'$'}d 0 4 ];:local monthint ([:find ${'$'}montharray ${'$'}month] + 1);:local monthstr ${'$'}monthint;:if ([:len ${'$'}monthstr] = 1) do={:set ${'$'}monthstr ("0" . ${'$'}monthstr)};:return [:tonum ("${'$'}year${'$'}monthstr${'$'}days")]};:local timeint do={:local hours [ :pick ${'$'}t 0 2 ];:local minutes [ :pick ${'$'}t 3 5 ];:local seconds [ :pick ${'$'}t 6 8 ];:return (( ${'$'}hours * 3600) + (${'$'}minutes * 60) + ${'$'}seconds)};:local datetime [ /system clock get date ];:local timenow [ /system clock get time ];:local today [${'$'}dateint d=${'$'}datetime];:local curtime [${'$'}timeint t=${'$'}timenow];:local totalusers 0;:local expiredusers 0;:local removedusers 0;:local errornotif "";:log info "Memulai pembersihan user expired...";:foreach i in=[/ip hotspot user find where comment~"[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]"] do={:set totalusers (${'$'}totalusers + 1);:local comment [ /ip hotspot user get ${'$'}i comment];:local limit [ /ip hotspot user get ${'$'}i limit-uptime];:local name [ /ip hotspot user get ${'$'}i name];:local server [ /ip hotspot user get ${'$'}i server];:if ([:len ${'$'}comment] >= 19 and [:pick ${'$'}comment 4 5] = "-" and [:pick ${'$'}comment 7 8] = "-" and [:pick ${'$'}comment 13 14] = ":") do={:local expdate [:pick ${'$'}comment 0 10];:local exptime [:pick ${'$'}comment 11 19];:local expd [${'$'}dateint d=${'$'}expdate];:local expt [${'$'}timeint t=${'$'}exptime];:if (( ${'$'}expd < ${'$'}today) or (${'$'}expd = ${'$'}today and ${'$'}expt < ${'$'}curtime)) do={:set expiredusers (${'$'}expiredusers + 1);:if (${'$'}limit != "00:00:01" and ${'$'}limit != "1s") do={:local flagN "TIDAK";:if ([:len ${'$'}comment] >= 21) do={:if ([:pick ${'$'}comment 20 21] = "N" or [:pick ${'$'}comment 19 21] = " N") do={:set flagN "YA";/ip hotspot user set limit-uptime=00:00:01 ${'$'}i;/ip hotspot active remove [find where user=${'$'}name];:log info ("User ${'$'}name di server ${'$'}server dinonaktifkan (flag N) - Expired: ${'$'}expdate ${'$'}exptime");:set removedusers (${'$'}removedusers + 1)}};:if (${'$'}flagN = "TIDAK") do={/ip hotspot user remove ${'$'}i;/ip hotspot active remove [find where user=${'$'}name];:log info ("User ${'$'}name di server ${'$'}server dihapus - Expired: ${'$'}expdate ${'$'}exptime");:set removedusers (${'$'}removedusers + 1)}}}} else={:set errornotif ("${'$'}errornotif\nUser ${'$'}name: format komentar tidak valid - ${'$'}comment")}}} else={:set errornotif ("${'$'}errornotif\nUser ${'$'}name: format komentar tidak lengkap - ${'$'}comment")}};:log info "Pembersihan selesai. Total: ${'$'}totalusers user, Expired: ${'$'}expiredusers user, Dihapus/Dinonaktifkan: ${'$'}removedusers user";:if ([:len ${'$'}errornotif] > 0) do={:log warning ("User dengan format komentar salah:${'$'}errornotif")}
"""

                // Drops the newlines the raw string adds around the script, so on-event is sent as
                // one line.
                val onEvent = script.replace("\n", " ")
                val params = listOf(
                    "=name=$name",
                    "=interval=$interval",
                    "=on-event=$onEvent",
                    "=disabled=no"
                )
                client.execute("/system/scheduler/add", params)
            } catch (e: Exception) {
                // With no collector subscribed, this message is dropped and not kept for later.
                _scheduleCreateComplete.emit("Gagal membuat schedule: ${e.message}")
                return@launch
            }
            _scheduleCreateComplete.emit("Schedule '$name' dibuat (interval: $interval)")
        } catch (e: Exception) {
            // A failing status emit is ignored.
        } finally {
            setLoading(false)
        }
    }

    fun setHotspotUserDisabled(id: String, disabled: Boolean) = viewModelScope.launch {
        setLoading(true)
        try {
            // API words take the form "=key=value"; .id names the user entry to change.
            val q = listOf("=.id=$id", "=disabled=${if (disabled) "yes" else "no"}")
            client.execute("/ip/hotspot/user/set", q)
            // Reloads the list so the UI shows the new disabled state; this is skipped when the
            // set call throws.
            fetchHotspotUsers()
        } catch (e: Exception) {
            setErrorMessage(e.message)
        } finally {
            setLoading(false)
        }
    }

    fun addPPPoESecret(n: String, p: String, pr: String, c: String) = viewModelScope.launch {
        setLoading(true)
        val q = listOf("=name=$n", "=password=$p", "=profile=$pr", "=service=pppoe", "=comment=$c")
        client.execute("/ppp/secret/add", q); fetchPPPoEUsers(); setLoading(false)
    }

}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private val client = MikroTikClient()

    fun addHotspotUser(server: String, n: String, p: String, pr: String, mac: String, timelimit: String, datalimit: String, c: String) = viewModelScope.launch {
        setLoading(true)
        val params = mutableListOf<String>()
        if (server.isNotBlank()) params.add("=server=$server")
        params.add("=name=$n")
        params.add("=password=$p")
        params.add("=profile=$pr")
        if (mac.isNotBlank()) params.add("=mac-address=$mac")
        if (timelimit.isNotBlank()) params.add("=limit-uptime=$timelimit")
        if (datalimit.isNotBlank()) {
            // Heuristics: if user entered value like "1m" or "1gb" or "500mb", convert to bytes.
            // IMPORTANT: treat plain numbers (e.g. "500") as MB unless explicit unit present.
            val dlRaw = datalimit.trim()
            // Only the start of the input is anchored, so trailing text is ignored. "20mbps" still
            // matches, giving 20 × 1048576 = 20971520 bytes.
            val mMatch = Regex("^(\\d+)\\s*(m|mb)", RegexOption.IGNORE_CASE).find(dlRaw)
            val gMatch = Regex("^(\\d+)\\s*(g|gb)", RegexOption.IGNORE_CASE).find(dlRaw)
            val numMatch = Regex("^(\\d+)").find(dlRaw)
            var bytes: Long? = null
            // A digit run too long for a Long throws here. It is caught, leaving bytes null, so
            // the raw text is sent instead.
            try {
                if (mMatch != null) {
                    bytes = mMatch.groupValues[1].toLong() * 1024L * 1024L
                } else if (gMatch != null) {
                    bytes = gMatch.groupValues[1].toLong() * 1024L * 1024L * 1024L
                } else if (numMatch != null) {
                    // If plain number was provided, assume MB when small (<=9999). Otherwise treat as raw bytes.
                    val v = numMatch.groupValues[1].toLong()
                    // A plain number up to 9999 counts as MB and a larger one as bytes. So "500"
                    // becomes 524288000, but "10000" stays 10000 bytes.
                    bytes = if (v <= 9999) v * 1024L * 1024L else v
                }
            } catch (_: Exception) { }
            // Zero or unparsable input falls back to the user's original text, untrimmed.
            if (bytes != null && bytes > 0) {
                params.add("=limit-bytes-total=$bytes")
            } else {
                params.add("=limit-bytes-total=$datalimit")
            }
        }
        // Build auto comment: "vc-" for vouchers (name == password), "up-" for others, plus optional custom comment
        var autoComment = if (n == p) "vc-" else "up-"
        if (c.isNotBlank()) autoComment += c
        if (autoComment.isNotBlank()) params.add("=comment=$autoComment")
        // A failed request is ignored; the user list is refreshed either way
        try {
            client.execute("/ip/hotspot/user/add", params)
        } catch (_: Exception) { }
        fetchHotspotUsers()
        setLoading(false)
    }

    fun editHotspotUser(id: String, server: String, n: String, p: String, pr: String, mac: String, timelimit: String, datalimit: String, c: String) = viewModelScope.launch {
        setLoading(true)
        val params = mutableListOf<String>()
        // The id goes first. Blank fields are left out of the request.
        params.add("=.id=$id")
        // Only include fields that are not blank
        if (n.isNotBlank()) params.add("=name=$n")
        if (p.isNotBlank()) params.add("=password=$p")
        if (pr.isNotBlank()) params.add("=profile=$pr")
        if (mac.isNotBlank()) params.add("=mac-address=$mac")
        if (timelimit.isNotBlank()) params.add("=limit-uptime=$timelimit")
        if (datalimit.isNotBlank()) {
            // Try to interpret numeric values as bytes; otherwise pass raw value
            val dl = datalimit.toLongOrNull()
            if (dl != null && dl > 0) {
                params.add("=limit-bytes-total=$dl")
            } else {
                params.add("=limit-bytes-total=$datalimit")
            }
        }
        if (c.isNotBlank()) params.add("=comment=$c")
        // A failed request is ignored; the user list is refreshed either way
        try {
            client.execute("/ip/hotspot/user/set", params)
        } catch (_: Exception) { }
        fetchHotspotUsers()
        setLoading(false)
    }

    fun deleteHotspotUser(id: String) = viewModelScope.launch {
        setLoading(true)
        client.execute("/ip/hotspot/user/remove", listOf("=.id=$id"))
        fetchHotspotUsers()
        setLoading(false)
    }

}

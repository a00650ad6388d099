package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.random.asKotlinRandom

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    
    private val client = MikroTikClient()
    
    private val _hotspotGenerateProgress = MutableStateFlow(0)
    private val _hotspotGenerateTotal = MutableStateFlow(0)

    /**
     * replay = 1 lets a collector that subscribes later still receive the last summary.
     */
    private val _hotspotGenerateComplete = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 1)
    private val _hotspotUsers = MutableStateFlow<List<HotspotUser>>(emptyList())

    // Builds username and password pairs, registers them on the router,
    // waits for them to appear in the user list and then reports the result.
    fun generateHotspotUsers(
        qty: Int,
        server: String,
        userMode: String,
        userLength: Int,
        prefix: String,
        charMode: String, // lower, upper, upplow, num, mix, mix1, mix2
        profile: String,
        timelimit: String,
        datalimit: Long,
        unitMultiplier: Long,
        comment: String
    ): Job {
        return viewModelScope.launch {
            setLoading(true)
            try {
                val finalDataLimit: Long = datalimit * unitMultiplier
                val digits = "0123456789"
                val upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                val lower = "abcdefghijklmnopqrstuvwxyz"
                val users = mutableListOf<Pair<String, String>>()
                // Maps username length to a digit count, so shuf is the letter count before the
                // digits. For length 6, r is 3 and shuf is 3; lengths outside 3..8 give r 0, so
                // shuf equals userLength, never below 1.
                val aMap = mapOf(3 to 1, 4 to 2, 5 to 2, 6 to 3, 7 to 3, 8 to 4)
                val rng = java.security.SecureRandom().asKotlinRandom()

                // A len of zero or less yields an empty string, because the range 1..len is then
                // empty.
                fun randOf(len: Int, pool: String): String = (1..len).map { pool[rng.nextInt(pool.length)] }.joinToString("")

                for (i in 1..qty) {
                    var uname = ""
                    var passwd = ""
                    if (userMode == "up") {
                        val unameLen = userLength
                        // The password always has at least one digit, even when userLength is 0
                        // and the random part of the name is empty.
                        val passLen = maxOf(1, unameLen)
                        uname = when (charMode) {
                            "lower" -> randOf(unameLen, lower)
                            "upper" -> randOf(unameLen, upper)
                            "upplow" -> randOf(unameLen, lower + upper)
                            "num" -> randOf(unameLen, digits)
                            "mix" -> randOf(unameLen, digits + lower + upper)
                            "mix1" -> randOf(unameLen, digits + upper)
                            "mix2" -> randOf(unameLen, digits + lower + upper)
                            else -> randOf(unameLen, lower)
                        }
                        passwd = randOf(passLen, digits)
                        uname = prefix + uname
                    } else {
                        val r = aMap[userLength] ?: 0
                        val shuf = (userLength - r).coerceAtLeast(1)
                        // Letter-only modes fill the whole userLength with letters and add no
                        // digit part.
                        val isLetterCase = listOf("lower", "upper", "upplow").contains(charMode)
                        var base = ""; var ppart = ""
                        if (isLetterCase) {
                            base = when (charMode) {
                                "lower" -> randOf(userLength, lower)
                                "upper" -> randOf(userLength, upper)
                                "upplow" -> randOf(userLength, lower + upper)
                                else -> randOf(userLength, lower)
                            }
                        } else {
                            base = when (charMode) {
                                "lower" -> randOf(shuf, lower)
                                "upper" -> randOf(shuf, upper)
                                "upplow" -> randOf(shuf, lower + upper)
                                "num" -> randOf(shuf, digits)
                                "mix" -> randOf(shuf, digits + lower)
                                "mix1" -> randOf(shuf, digits + upper)
                                "mix2" -> randOf(shuf, digits + lower + upper)
                                else -> randOf(shuf, lower)
                            }
                            // Same digit counts as aMap; lengths outside 3..8 keep the default of
                            // 2.
                            var appendLen = 2
                            when (userLength) {
                                3 -> {appendLen = 1}
                                4,5 -> {appendLen = 2}
                                6,7 -> {appendLen = 3}
                                8 -> {appendLen = 4}
                            }
                            ppart = randOf(appendLen, digits)
                            // For num, mix, mix1 and mix2 the base is cleared, so the whole name
                            // comes from ppart alone.
                            when (charMode) {
                                "num" -> {
                                    when (userLength) {
                                        3 -> {appendLen = userLength - 0}
                                        4 -> {appendLen = userLength - 0}
                                        5 -> {appendLen = userLength - 0}
                                        6 -> {appendLen = userLength - 0}
                                        7 -> {appendLen = userLength - 0}
                                        8 -> {appendLen = userLength - 0}
                                    }
                                    ppart = randOf(appendLen, digits)
                                    base = ""
                                }
                                "mix" -> {
                                    ppart = randOf(userLength, digits + lower)
                                    base = ""
                                }
                                "mix1" -> {
                                    ppart = randOf(userLength, digits + upper)
                                    base = ""
                                }
                                "mix2" -> {
                                    ppart = randOf(userLength, digits + lower + upper)
                                    base = ""
                                }
                            }
                        }
                        val unameJoined = base + ppart
                        uname = prefix + unameJoined
                        // The password equals the full username, prefix included.
                        passwd = uname
                    }
                    users.add(uname to passwd)
                }

                val datePart = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM.dd.yy"))
                // The value is drawn from 100..999, so it always has exactly three digits.
                val rndPart = String.format("%03d", rng.nextInt(100, 1000))
                // The format is userMode-rnd-MM.dd.yy- followed by the comment; a blank comment
                // still leaves the trailing dash.
                val commtNew = if (comment.isBlank()) "$userMode-$rndPart-$datePart-" else "$userMode-$rndPart-$datePart-$comment"
                
                // A failed or empty profile lookup yields an empty list, so every field read below
                // becomes an empty string.
                val profsFull = try { client.execute("/ip/hotspot/user/profile/print", listOf("?name=$profile")) as List<Map<String, Any?>> } catch (_: Exception) { emptyList() }
                val pOnLogin = (profsFull.firstOrNull()?.get("on-login") as? String) ?: ""
                // Fields are taken by comma position (2, 3, 4 and 6) from on-login; a missing
                // position gives an empty string.
                val pPrice = pOnLogin.split(",").getOrNull(2) ?: ""
                val pValidity = pOnLogin.split(",").getOrNull(3) ?: ""
                val pSPrice = pOnLogin.split(",").getOrNull(4) ?: ""
                val pLock = pOnLogin.split(",").getOrNull(6) ?: ""

                val informasi = "$commtNew|~$profile~$pValidity~$pPrice!$pSPrice~$timelimit~$finalDataLimit~$pLock"
                // Write failures are ignored, and user creation continues without the file.
                try {
                    val tempDir = java.io.File(getApplication<Application>().filesDir, "voucher")
                    if (!tempDir.exists()) tempDir.mkdirs()
                    val tempFile = java.io.File(tempDir, "temp.php")
                    // NO_WRAP keeps the Base64 text on one line, so it fits inside the PHP string
                    // literal.
                    val encoded = android.util.Base64.encodeToString(informasi.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
                    val content = "<?php \$genu=\"" + encoded + "\";?>"
                    tempFile.writeText(content)
                } catch (e: Exception) {
                }

                // Holds only names the router accepted; it drives both the visibility check and
                // the success count.
                val createdUsers = mutableListOf<String>()
                _hotspotGenerateProgress.value = 0
                _hotspotGenerateTotal.value = users.size
                setGeneratingHotspot(true)
                for ((u, p) in users) {
                    val params = mutableListOf<String>()
                    // The server parameter is sent only when it holds more than whitespace.
                    if (server.trim().isNotBlank()) params.add("=server=$server")
                    params.add("=name=$u")
                    params.add("=password=$p")
                    params.add("=profile=$profile")
                    if (timelimit.isNotBlank()) params.add("=limit-uptime=$timelimit")
                    // Zero or negative means no byte limit is sent.
                    if (finalDataLimit > 0) params.add("=limit-bytes-total=$finalDataLimit")
                    try {
                        params.add("=comment=$commtNew")
                    } catch (e: Exception) {
                        if (comment.isNotBlank()) params.add("=comment=$comment")
                    }
                    try {
                        client.execute("/ip/hotspot/user/add", params)
                        createdUsers.add(u)
                        _hotspotGenerateProgress.value = _hotspotGenerateProgress.value + 1
                    } catch (e: Exception) {
                        // A user that could not be added counts as failed in the summary
                    }
                }
                
                // Wait for the added users to appear in the hotspot users list
                setHotspotLoading(true)
                var allCreatedVisible = false
                var attempts = 0
                // Polls up to 12 times, 500 ms apart, about 6 seconds in all. If no user was
                // created, all() is true on the first successful fetch.
                while (attempts++ < 12) {
                    try {
                        fetchHotspotUsers()
                        val currentNames = _hotspotUsers.value.map { it.name }
                        if (createdUsers.all { it in currentNames }) { allCreatedVisible = true; break }
                    } catch (e: Exception) {
                    }
                    delay(500)
                }
                val successCount = createdUsers.size
                val failedCount = users.size - successCount
                // Reports a timeout when the added names never all appeared; the failed count
                // covers only rejected adds.
                val summary = if (!allCreatedVisible) {
                    if (failedCount == 0) {
                        "Beberapa user belum muncul di router (timeout)."
                    } else {
                        "Generate selesai: $successCount berhasil, $failedCount gagal (timeout/cek log)."
                    }
                } else {
                    if (failedCount == 0) {
                        "Generate selesai: $successCount berhasil."
                    } else {
                        "Generate selesai: $successCount berhasil, $failedCount gagal."
                    }
                }
                try {
                    _hotspotGenerateComplete.emit(summary)
                } catch (e: Exception) {
                }
                setHotspotLoading(false)
                setGeneratingHotspot(false)
                _hotspotGenerateProgress.value = 0
                _hotspotGenerateTotal.value = 0
            } catch (_: Exception) {}
            // This runs after the catch, so loading is cleared even when the block threw; the
            // progress and generating flags are reset only on the normal path.
            setLoading(false)
        }
    }
    
}

/*
 * Parses user-entered start dates and validity strings into expiry dates, and builds and reads
 * back RouterOS scheduler script text for PPP accounts. computeEndDate and
 * formatSchedulerStartDate both rely on tryParseDate, and computeEndDate also uses parseValidity.
 * buildSchedulerOnevent escapes each field and embeds the fields as a comma-joined payload between
 * `:put (",` and `,");`. parseSchedulerOnevent finds those same markers and splits on commas to
 * rebuild a SchedulerPayload. The object keeps no mutable state.
 */
package com.cms.nettik

import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * PPP helper utilities
 * Provides:
 *  - sanitizeName
 *  - parseValidity
 *  - computeEndDate
 *  - formatSchedulerStartDate
 *  - buildSchedulerOnevent
 *  - parseSchedulerOnevent
 */
object PppUtils {

    // Input patterns tried when parsing user-provided start dates
    private val INPUT_PATTERNS = listOf(
        "M/d/yyyy", "MM/dd/yyyy",
        "d/M/yyyy", "dd/MM/yyyy",
        "MMM/d/yyyy", "MMM/dd/yyyy",
        "yyyy-M-d", "yyyy-MM-dd", "yyyy/MM/dd",
        "dd-MM-yyyy", "MM-dd-yyyy",
        "MMM/dd/yyyy HH:mm:ss"
    )

    /**
     * Replace spaces with no separator.
     */
    fun sanitizeName(nameWithSpace: String): String = nameWithSpace.replace(" ", "")

    /**
     * Parse validity strings like '1d', '6h', '2w', or plain number of days.
     * Returns pair of (days, hours)
     */
    @Throws(IOException::class)
    fun parseValidity(validity: String): Pair<Long, Long> {
        // Trimming and lowercasing let inputs such as " 2W " match the lowercase unit regexes
        // below.
        val v = validity.trim().lowercase(Locale.ROOT)
        // Empty or whitespace-only input yields zero days and zero hours.
        if (v.isEmpty()) return Pair(0L, 0L)

        var days = 0L
        var hours = 0L

        // Every "<n>w" match is summed, so "1w2w" counts as 3 weeks, or 21 days; a digit run too
        // long for Long counts as 0.
        val weeks = Regex("""(\d+)w""").findAll(v).sumOf { it.groupValues[1].toLongOrNull() ?: 0L }
        days += weeks * 7
        
        // Days add onto the weeks, e.g. "1w3d" gives 7 + 3 = 10 days.
        days += Regex("""(\d+)d""").findAll(v).sumOf { it.groupValues[1].toLongOrNull() ?: 0L }

        // Hours are kept apart from days, so "1d6h" returns (1, 6).
        val longH = Regex("""(\d+)h""").findAll(v).sumOf { it.groupValues[1].toLongOrNull() ?: 0L }
        hours += longH

        // This fallback runs only when no unit matched, so a bare "30" becomes 30 days. All digits
        // in the string are concatenated, so "1 2" becomes 12 days.
        if (days == 0L && hours == 0L) {
            val num = v.filter { it.isDigit() }
            if (num.isNotEmpty()) days = num.toLongOrNull() ?: 0L
        }

        return Pair(days, hours)
    }

    /**
     * Compute end date string from start date string and validity.
     * Output format: "MMM/dd/yyyy" (lowercase month)
     */
    @Throws(IOException::class)
    fun computeEndDate(startDateStr: String, validity: String): String {
        // A start date no pattern can read surfaces to callers as IllegalArgumentException.
        val parsedStart = tryParseDate(startDateStr) ?: throw IllegalArgumentException("Invalid start date: $startDateStr")
        val (vdays, vhours) = parseValidity(validity)
        // The count starts at midnight, so hours can roll the date: 12/01/2025 with "1d30h" gives
        // Dec 2 00:00 + 30h = Dec 3 06:00, which is output as "dec/03/2025".
        var dt = parsedStart.atStartOfDay()
        dt = dt.plusDays(vdays)
        // The time of day is dropped at output, so hours change the result only when they cross
        // midnight.
        if (vhours > 0) dt = dt.plusHours(vhours)
        // Output format exactly "MMM/dd/yyyy" e.g. dec/14/2025
        val out = DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH)
        // The English month abbreviation is lowercased, e.g. "Dec/14/2025" becomes "dec/14/2025".
        return dt.toLocalDate().format(out).lowercase(Locale.getDefault())
    }

    /**
     * Build the start-date format used by scheduler: "Dec/01/2025 00:00:00"
     */
    fun formatSchedulerStartDate(startDateStr: String): String {
        val parsed = tryParseDate(startDateStr) ?: throw IllegalArgumentException("Invalid start date: $startDateStr")
        val dt = parsed.atStartOfDay() // 00:00:00
        val fmt = DateTimeFormatter.ofPattern("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH)
        // The month stays capitalized here, unlike computeEndDate, and tryParseDate's last pattern
        // reads this exact form back.
        return dt.format(fmt)
    }

    /**
     * Try parsing a date string using several known patterns (strict first, tolerant fallback).
     * Returns LocalDate or null.
     */
    private fun tryParseDate(s: String): LocalDate? {
        val trimmed = s.trim()
        // Only the first character is uppercased, so "dec/01/2025" becomes "Dec/01/2025".
        val normalized = trimmed.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ENGLISH) else it.toString() } // e.g. "dec/01/yyyy" -> "Dec/01/yyyy"

        // strict parse attempts first
        for (p in INPUT_PATTERNS) {
            // Patterns are tried in list order and the first success wins, so "03/04/2025" is read
            // month-first as March 4 before d/M/yyyy is reached.
            try {
                val fmt = DateTimeFormatter.ofPattern(p, Locale.ENGLISH)
                // Numeric patterns parse the raw trimmed text, and any failure throws to the outer
                // catch, which moves on to the next pattern.
                if (!p.contains("MMM")) {
                    return if (p.contains("H")) {
                        LocalDateTime.parse(trimmed, fmt).toLocalDate()
                    } else {
                        LocalDate.parse(trimmed, fmt)
                    }
                }
                // month-name patterns: try the capitalized form to handle "dec" vs "Dec"
                try {
                    // Month-name patterns try the capitalized text first and then the raw text; if
                    // both fail, the second exception reaches the outer catch.
                    return if (p.contains("H")) {
                        LocalDateTime.parse(normalized, fmt).toLocalDate()
                    } else {
                        LocalDate.parse(normalized, fmt)
                    }
                } catch (_: Exception) {
                    // try with original trimmed string if normalized failed
                    return if (p.contains("H")) {
                        LocalDateTime.parse(trimmed, fmt).toLocalDate()
                    } else {
                        LocalDate.parse(trimmed, fmt)
                    }
                }
            } catch (_: Exception) {
                // ignore and try next pattern
            }
        }

        // fallback to ISO parsers
        try {
            // ISO fallbacks run only after every listed pattern has failed.
            return LocalDate.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (_: Exception) { }
        try {
            return LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate()
        } catch (_: Exception) { }

        // date and time separated by a space instead of 'T'
        try {
            // Every space becomes 'T', so "2025-12-01 10:30:00" parses as an ISO date-time.
            return LocalDateTime.parse(trimmed.replace(' ', 'T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate()
        } catch (_: Exception) { }

        // Try common separators replacement
        val alt = trimmed.replace('-', '/').trim()
        // Dashes are turned into slashes, and day-first patterns come first here, so "1-12-2025"
        // is read as 1 December 2025.
        for (p in listOf("dd/MM/yyyy", "d/M/yyyy", "MM/dd/yyyy")) {
            try {
                val fmt = DateTimeFormatter.ofPattern(p, Locale.ENGLISH)
                return LocalDate.parse(alt, fmt)
            } catch (_: Exception) { }
        }

        // Both public callers turn this null into an IllegalArgumentException.
        return null
    }

    /**
     * Build the :put scheduler onevent string
     */
    fun buildSchedulerOnevent(
        mainProfile: String,
        fupProfile: String,
        grace: String,
        validity: String,
        startDate: String,
        endDate: String,
        name: String,
        price: String
    ): String {
        // Fields are escaped one by one and joined in a fixed order, and parseSchedulerOnevent
        // reads them back by that position.
        val csv = listOf(mainProfile, fupProfile, grace, validity, startDate, endDate, name, price)
            .joinToString(",") { escapeScriptString(it) }
        // The opening `",` and the closing `,");` are the markers parseSchedulerOnevent searches
        // for.
        val putpart = ":put (\"," + csv + ",\");"

        val qName = escapeScriptString(name)
        val qFupProfile = escapeScriptString(fupProfile)
        val qGrace = escapeScriptString(grace)

        // The returned script moves the secret to the FUP profile marked EXPIRED, then drops the
        // active session, then rewrites the scheduler.
        val ppp_secret_fup = "/ppp secret set [find name=\"$qName\"] profile=\"$qFupProfile\" comment=\"EXPIRED\";"
        val ppp_active_remove = "/ppp active remove [find name=\"$qName\"];"
        // The nested event repeats the same payload so it can still be parsed, then disables the
        // secret and the scheduler, waits 15s and removes the session.
        val on_event = ":put (\"," + csv + ",\"); " +
                "/ppp secret set [find name=\"$qName\"] disabled=yes; " +
                "/system scheduler set [find name=\"$qName\"] disabled=yes; " +
                ":delay 15s; " +
                "/ppp active remove [find name=\"$qName\"];"

        // The grace value becomes the scheduler interval, and the nested event is wrapped in
        // braces.
        val sch_set = "/system scheduler set [find name=\"$qName\"] interval=\"$qGrace\" on-event={$on_event}"

        return "$putpart$ppp_secret_fup$ppp_active_remove$sch_set"
    }

    /**
     * Escape a value for use inside a double-quoted RouterOS script string.
     */
    private fun escapeScriptString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("$", "\\$")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")

    /**
     * Fields follow the build order, and each defaults to an empty string.
     */
    data class SchedulerPayload(
        val mainProfile: String = "",
        val fupProfile: String = "",
        val grace: String = "",
        val validity: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val name: String = "",
        val price: String = ""
    )

    /**
     * Parse scheduler on-event string into fields.
     */
    fun parseSchedulerOnevent(onevent: String): SchedulerPayload? {
        return try {
            val startMarker = "\","
            val endMarker = ",\");"
            // If ":put (" is absent, indexOf returns -1 and the marker search starts from the
            // beginning.
            val startIdx = onevent.indexOf(startMarker, onevent.indexOf(":put ("))
            if (startIdx == -1) return null
            val payloadStart = startIdx + startMarker.length
            val endIdx = onevent.indexOf(endMarker, payloadStart)
            if (endIdx == -1) return null
            val payloadSection = onevent.substring(payloadStart, endIdx)
            // Fewer than eight comma-separated parts give null, and parts past index 7 are
            // ignored. Values come back still escaped.
            val parts = payloadSection.split(",")
            if (parts.size < 8) return null

            // Index 6 matches the position of name in buildSchedulerOnevent.
            val name = parts.getOrNull(6) ?: ""

            SchedulerPayload(
                mainProfile = parts.getOrNull(0) ?: "",
                fupProfile = parts.getOrNull(1) ?: "",
                grace = parts.getOrNull(2) ?: "",
                validity = parts.getOrNull(3) ?: "",
                startDate = parts.getOrNull(4) ?: "",
                endDate = parts.getOrNull(5) ?: "",
                name = name,
                price = parts.getOrNull(7) ?: ""
            )
        } catch (e: Exception) {
            // Any parsing exception yields null, the same result as missing markers.
            null
        }
    }

    /**
     * payload is null when parseSchedulerOnevent cannot read onevent.
     */
    data class SchedulerInfo(
        val id: String,
        val startDate: String,
        val interval: String,
        val onevent: String,
        val payload: SchedulerPayload? 
    )
}

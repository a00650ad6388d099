/*
 * Orders pairs by the date in their second element, earliest first. Text that cannot be parsed
 * counts as LocalDate.MAX, so it sorts after every date and ties with other unparsed entries.
 */
package com.cms.nettik

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class ExpiryDateComparator(private val formatter: DateTimeFormatter) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        // The first letter is upper-cased before the given formatter is tried, which suits
        // patterns that expect capitalised text.
        val dateA = parseExpiry(capitalizeFirst(a.second), a.second) ?: LocalDate.MAX
        val dateB = parseExpiry(capitalizeFirst(b.second), b.second) ?: LocalDate.MAX
        return compareValues(dateA, dateB)
    }

    /**
     * The given formatter is tried on the capitalised text first, then ISO yyyy-MM-dd on the raw
     * text. Null is returned if both fail.
     */
    private fun parseExpiry(value: String, fallback: String): LocalDate? {
        return try {
            LocalDate.parse(value, formatter)
        } catch (e: Exception) {
            try {
                LocalDate.parse(fallback, DateTimeFormatter.ISO_LOCAL_DATE)
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun capitalizeFirst(s: String): String {
        return s.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ENGLISH) else it.toString() }
    }
}

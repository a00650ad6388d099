/*
 * Renders the shared YearMonth as a title and recomposes whenever that state changes.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class PPPReportMonthTitle(
    private val ym: MutableState<YearMonth>
) {
    @Composable
    fun Content() {
        // Month enum names are upper case, so MARCH becomes March.
        val monthName = ym.value.month.name.lowercase()
            .replaceFirstChar { it.titlecase() }
        Text("🛍️ - $monthName ${ym.value.year}")
    }
}

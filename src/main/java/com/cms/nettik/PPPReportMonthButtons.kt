/*
 * Adds previous and next icon buttons to a row, each stepping the shared YearMonth state by one
 * month, which recomposes any composable reading it.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class PPPReportMonthButtons(
    private val ym: MutableState<YearMonth>
) {

    @Composable
    fun RowScope.Content() {
        // minusMonths carries across years, so January steps back to December of the prior year.
        IconButton(onClick = { ym.value = ym.value.minusMonths(1) }) {
            pppReportPreviousIcon()
        }
        IconButton(onClick = { ym.value = ym.value.plusMonths(1) }) {
            pppReportNextIcon()
        }
    }

}

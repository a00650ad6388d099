/*
 * Renders a collapsible Compose card listing customers past their due date, driven by two state
 * holders passed in by the caller. Tapping the header row flips the shared expanded flag, which
 * swaps the arrow icon and shows or hides the list. When expanded, each row parses its due string
 * as an English "MMM/dd/yyyy" date and, if that succeeds, shows how many days have passed since
 * then.
 */
package com.cms.nettik

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * overdueExpanded is read and written here, while overdue is only read; each entry pairs a
 * customer name with a due-date string.
 */
internal class OverdueCardContent(
    private val overdueExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val overdue: androidx.compose.runtime.State<List<Pair<String, String>>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { overdueExpanded.value = !overdueExpanded.value }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Pelanggan Lewat Jatuh Tempo",
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
                Icon(
                    if (overdueExpanded.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    null,
                    Modifier.size(18.dp),
                    tint = Red
                )
            }
            if (overdueExpanded.value) {
                Spacer(Modifier.height(6.dp))
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Today is read once per composition, so every row is measured against the
                    // same day.
                    val today = LocalDate.now()
                    // Only the first six entries are shown; an empty list leaves just the spacer.
                    overdue.value.take(6).forEach { (name, due) ->
                        val label = due.replaceFirstChar { if (it.isLowerCase()) it.titlecase(java.util.Locale.ENGLISH) else it.toString() }
                        // Any parse failure gives null, so the row still shows the name and raw
                        // due text but no day count.
                        val dueDate = try {
                            LocalDate.parse(label, DateTimeFormatter.ofPattern("MMM/dd/yyyy", java.util.Locale.ENGLISH))
                        } catch (_: Exception) { null }
                        // The result is negative when the due date is before today, so a date five
                        // days ago gives -5.
                        val days = dueDate?.let { ChronoUnit.DAYS.between(today, it).toInt() }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.Warning, null, Modifier.size(16.dp), tint = Red)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(name, color = Color(0xFF1E293B), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                // The original due string is shown, not the capitalised label.
                                Text("Jatuh tempo: $due", color = Color.Gray, fontSize = 9.sp)
                            }
                            if (days != null) {
                                // Negating turns -5 into "5".
                                Text("Lewat ${-days} hari", color = Red, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

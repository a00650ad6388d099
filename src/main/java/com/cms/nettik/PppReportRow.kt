/*
 * Renders one PPPoE user's row, with name and end date (or profile) on the left and price plus a
 * paid checkbox on the right. The price is read from the shared price map, falling back to the
 * user's comment. The end date is loaded asynchronously through the view model. Interactions only
 * write into caller-owned states: tapping the name sets showHistoryFor, and ticking the box fills
 * pendingMarkPrice and showConfirmMarkPaid.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class PppReportRow(
    private val user: PPPoEUser,
    private val priceMap: State<Map<String, Double>>,
    private val viewModel: MikroTikViewModel,
    private val showHistoryFor: MutableState<PPPoEUser?>,
    private val isDark: Boolean,
    private val fmt: NumberFormat,
    private val pendingMarkPrice: MutableState<Double?>,
    private val showConfirmMarkPaid: MutableState<PPPoEUser?>
) {
    // Card content for one user row in the PPP report
    @Composable
    fun ColumnScope.invoke() {
        // Lookup uses the sanitized name. If no entry exists, the first "|" field of the comment
        // is used, so "150000|x" gives 150000.0, while a non-numeric or missing field gives 0.0.
        val price = (priceMap.value[PppUtils.sanitizeName(user.name)] ?: user.comment.split("|").getOrNull(0)?.toDoubleOrNull() ?: 0.0)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on user.id so a reused row resets for another user. It starts empty, so the
            // profile shows until the fetch finishes.
            val endDate = remember(user.id) { mutableStateOf("") }
            // Restarts whenever id or name changes, and is cancelled when the row leaves
            // composition.
            LaunchedEffect(user.id, user.name) {
                try {
                    val endRaw = with(viewModel) { user.getRemoteEndDate() }
                    if (!endRaw.isNullOrBlank()) {
                        // Expects an abbreviated month, day and year with 24-hour time. If parsing
                        // fails, the raw remote text is shown unchanged.
                        val parser = SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.getDefault())
                        val parsed = runCatching { parser.parse(endRaw) }.getOrNull()
                        val fmtDay = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                        endDate.value = parsed?.let { fmtDay.format(it) } ?: endRaw
                    } else {
                        endDate.value = ""
                    }
                } catch (_: Exception) {
                    // Any failure in the remote call clears the date, so the profile line is shown
                    // instead.
                    endDate.value = ""
                }
            }
            Column(
                Modifier.weight(1f).clickable { showHistoryFor.value = user },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(user.name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(if (endDate.value.isNotBlank()) "End: ${endDate.value}" else "Profile: ${user.profile}", fontSize = 10.sp, color = Color.Gray, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(fmt.format(price), fontSize = 12.sp, color = if (isDark) Color(0xFFFF9B9B) else Color(0xFFB91C1C), fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // checked is fixed at false, so the box never stays ticked and only a tick
                    // reaches this handler. The actual marking is left to whoever watches the
                    // confirm state.
                    Checkbox(checked = false, onCheckedChange = { checked ->
                        if (checked) {
                            // The price is stored before the user, so a dialog triggered by the
                            // user value can read the matching price.
                            pendingMarkPrice.value = price
                            showConfirmMarkPaid.value = user
                        }
                    })
                    Text("Lunas", fontSize = 11.sp)
                }
            }
        }
    }
}

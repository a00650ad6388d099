/*
 * Renders the body of the PPP payment report: a loading spinner, a search field beside a totals
 * card, a two-tab switch, and a list of either paid summaries or unpaid users filtered by the
 * search text. All state is hoisted, so the caller owns every State and MutableState holder. This
 * function writes only the search text and the tab index. It passes the dialog-related holders
 * down to the row composables. Any change to a read state recomposes the body, which re-runs the
 * filters and recolours the card.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cms.nettik.db.PppPaymentSummary
import java.text.NumberFormat

/**
 * Lists, totals and prices arrive as State and are read inside the body, so an update from the
 * caller redraws the report without new arguments. The MutableState parameters are shared with the
 * caller, so writes here are visible to it.
 */
@Composable
internal fun PPPReportScreenContent(
    padding: PaddingValues,
    viewModel: MikroTikViewModel,
    isDark: Boolean,
    fmt: NumberFormat,
    priceMap: State<Map<String, Double>>,
    search: MutableState<String>,
    tabIndex: MutableState<Int>,
    paidTotal: State<Double>,
    unpaidTotal: State<Double>,
    paidSummary: State<List<PppPaymentSummary>>,
    unpaid: State<List<PPPoEUser>>,
    showConfirmRevert: MutableState<PppPaymentSummary?>,
    showHistoryFor: MutableState<PPPoEUser?>,
    pendingMarkPrice: MutableState<Double?>,
    showConfirmMarkPaid: MutableState<PPPoEUser?>
) {
    // The first padding applies the caller's insets, then a fixed 12dp margin is added inside
    // them.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(4.dp))
        // The spinner sits above the rest of the content rather than replacing it, so the search
        // field, card and lists stay on screen while isPppReportLoading is true.
        if (viewModel.isPppReportLoading) {
            Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(strokeWidth = 3.dp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each keystroke writes search.value, which recomposes this function and re-runs
            // whichever filter below is active. An empty search matches every row, because
            // contains of an empty string is always true.
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.width(180.dp).heightIn(min = 35.dp),
                placeholder = { Text("Cari user...") },
                singleLine = true,
                maxLines = 1
            )
            Spacer(Modifier.width(4.dp))
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Spacer(Modifier.height(4.dp))
                // Card colors follow the selected tab (paid / unpaid) and the theme
                val containerColor = if (isDark) {
                    // Only tab index 0 takes the first colour of each pair. Any other index takes
                    // the second, matching the paid/unpaid split used at the list branch.
                    Color(if (tabIndex.value == 0) 4278462228 else 4281671936)
                } else {
                    Color(if (tabIndex.value == 0) 4293327342 else 4294965229)
                }
                val contentColor = if (isDark) {
                    Color(if (tabIndex.value == 0) 4286506935 else 4294956446)
                } else {
                    Color(if (tabIndex.value == 0) 4278483031 else 4287774734)
                }
                Card(
                    modifier = Modifier.padding(0.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = containerColor)
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        // The card shows only the total for the selected tab. Both totals come
                        // precomputed from the caller, not from the filtered lists, so searching
                        // never changes the figure.
                        if (tabIndex.value == 0) {
                            Text("Lunas", color = contentColor, fontWeight = FontWeight.SemiBold)
                            Text("Total Lunas: ${fmt.format(paidTotal.value)}", color = contentColor)
                        } else {
                            Text("Belum Lunas", color = contentColor, fontWeight = FontWeight.SemiBold)
                            Text("Total Belum Lunas: ${fmt.format(unpaidTotal.value)}", color = contentColor)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Tab labels count the unfiltered lists. For example, with 10 paid summaries and a search
        // matching 3, the label still reads "Lunas (10)" while only 3 rows show.
        val tabs = listOf("Lunas (${paidSummary.value.size})", "Belum (${unpaid.value.size})")
        TabRow(
            selectedTabIndex = tabIndex.value,
            containerColor = Color.Transparent
        ) {
            // Tab order must match the branch below: index 0 shows the paid list, index 1 the
            // unpaid list. Clicking a tab stores its index in the shared state.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = tabIndex.value == index,
                    onClick = { tabIndex.value = index },
                    text = { Text(title) }
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        if (tabIndex.value == 0) {
            // Paid rows are matched on secretName, case-insensitively and anywhere in the string.
            // The filtered list is rebuilt on every recomposition, since it is not remembered.
            val list = paidSummary.value.filter {
                it.secretName.contains(
                    other = search.value,
                    ignoreCase = true
                )
            }
            // The same message appears whether the month has no payments at all or the search
            // simply matched none of them.
            if (list.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text("Belum ada pembayaran untuk bulan ini.", color = Color.Gray)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Items are given no key, so LazyColumn tracks rows by position. Paid rows
                    // receive only the revert-confirmation holder.
                    items(list) { item ->
                        PPPReportPaidItem(
                            item,
                            isDark,
                            fmt,
                            showConfirmRevert
                        )
                    }
                }
            }
        } else {
            // Unpaid users are matched on their name field rather than secretName, using the same
            // case-insensitive substring test.
            val list = unpaid.value.filter {
                it.name.contains(
                    other = search.value,
                    ignoreCase = true
                )
            }
            if (list.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text("Semua sudah lunas atau tidak ada data.", color = Color.Gray)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Unpaid rows receive the view model, the price map and three dialog holders:
                    // history, pending price and mark-paid confirmation. These are passed as State
                    // objects so each row reads their current values itself.
                    items(list) { item ->
                        PPPReportUnpaidItem(
                            item,
                            isDark,
                            priceMap,
                            viewModel,
                            fmt,
                            showHistoryFor,
                            pendingMarkPrice,
                            showConfirmMarkPaid
                        )
                    }
                }
            }
        }
    }
}

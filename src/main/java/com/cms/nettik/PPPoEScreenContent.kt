/*
 * Draws the body of the PPPoE screen: a search row with refresh, report and add buttons, a total
 * count, a paged list for one of four tabs, a pagination footer and a bottom tab bar. Every piece
 * of state arrives as a shared holder through the constructor. invoke only reads and writes those
 * holders, so a click records a selection, an edit or delete target, or an add flag rather than
 * opening anything itself. Data flows from the secrets, active and profiles lists, through the tab
 * choice, the case-insensitive search filter and the pageSize chunking, into the rows shown. The
 * search field, the refresh button, the footer's first callback and the tab bar each put the page
 * back to 1.
 */
package com.cms.nettik

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.List
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.ceil

// ─── Scaffold content of the PPPoE screen: search bar, list, pagination, tab bar ───
class PPPoEScreenContent(
    private val viewModel: MikroTikViewModel,
    private val pageSize: Int,
    private val scope: CoroutineScope,
    private val nav: NavController,
    private val searchQuery: MutableState<String>,
    private val page: MutableIntState,
    private val tabIndex: MutableIntState,
    private val showAddSec: MutableState<Boolean>,
    private val showAddProf: MutableState<Boolean>,
    private val secrets: State<List<PPPoEUser>>,
    private val active: State<List<ActiveUser>>,
    private val profiles: State<List<MikroTikProfile>>,
    private val selectedSecret: MutableState<PPPoEUser?>,
    private val editingSec: MutableState<PPPoEUser?>,
    private val secToDelete: MutableState<PPPoEUser?>,
    private val editingProf: MutableState<MikroTikProfile?>,
    private val profToDelete: MutableState<MikroTikProfile?>,
    private val selectedActive: MutableState<ActiveUser?>,
    private val activeToRemove: MutableState<ActiveUser?>
) {
    /**
     * Reading .value or .intValue during composition subscribes this call to those holders. Any
     * change to them reruns it, so filtering, counting and paging are recomputed on every pass
     * rather than cached.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier            = Modifier
                .fillMaxSize()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A thin bar tied to isPppLoading sits above the search row. It is separate from
            // isLoading, which drives the centred spinner further down.
            if (viewModel.isPppLoading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // ── Search bar ─────────────────────────────────────────────────
            Row(
                modifier              = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Each keystroke stores the query and jumps to page 1, so a narrower result never
                // leaves the view on a page it no longer has.
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = {
                        searchQuery.value = it
                        page.intValue = 1
                    },
                    modifier    = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp),
                    placeholder = { Text("username / profile / IP…") },
                    leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                    singleLine  = true,
                    shape       = RoundedCornerShape(8.dp),
                    colors      = outlinedColorsForField(true),
                    textStyle   = inputTextStyle(true).copy(fontSize = 16.sp, lineHeight = 20.sp)
                )
                Spacer(Modifier.width(8.dp))

                // ── Refresh ───────────────────────────────────────────────
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .clickable {
                            // Runs in the supplied scope. The page goes back to 1 first, and then
                            // ensurePppLoaded is called with true, so the reloaded list opens at
                            // its start.
                            scope.launch {
                                page.intValue = 1
                                viewModel.ensurePppLoaded(true)
                            }
                        },
                    shape  = CircleShape,
                    color  = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Icon(
                        Icons.Rounded.Refresh,
                        contentDescription = "Refresh",
                        modifier           = Modifier.padding(8.dp)
                    )
                }
                Spacer(Modifier.width(6.dp))

                // ── Report ────────────────────────────────────────────────
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .clickable {
                            // Leaves this screen for the report route without changing any state
                            // held here.
                            nav.navigate(Screen.PPPReport.route)
                        },
                    shape  = CircleShape,
                    color  = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Icon(
                        Icons.Rounded.DateRange,
                        contentDescription = "Report",
                        modifier           = Modifier.padding(8.dp)
                    )
                }

                // ── Add button (secrets and profiles tabs only) ───────────
                if (tabIndex.intValue == 0 || tabIndex.intValue == 1) {
                    // Shown only on Secrets (0) and Profiles (1), so Online and Offline have no
                    // add action. The click decides which flag to raise from the tab selected at
                    // click time.
                    Surface(
                        modifier = Modifier
                            .size(36.dp)
                            .clickable {
                                if (tabIndex.intValue == 0) showAddSec.value = true else showAddProf.value = true
                            },
                        shape  = RoundedCornerShape(8.dp),
                        color  = MaterialTheme.colorScheme.secondary
                    ) {
                        Icon(
                            Icons.Rounded.Add,
                            contentDescription = "Add",
                            modifier           = Modifier.padding(8.dp)
                        )
                    }
                }
            }

            // The tab is read once, and the total, the filter and the pagination below all use
            // this value, so they agree within one pass.
            val tab = tabIndex.intValue
            // Secrets that have no active PPPoE session
            val offline = secrets.value.filter { secret ->
                active.value.none { it.service == "PPPoE" && it.user == secret.name }
            }
            // The total ignores the search query and counts the whole tab. For example, with 5
            // active sessions of which 3 have service PPPoE, Online shows TOTAL: 3 even while a
            // query narrows the rows to one.
            val total = when (tab) {
                0 -> secrets.value.size
                1 -> profiles.value.size
                2 -> active.value.count { it.service == "PPPoE" }
                else -> offline.size
            }
            Text(
                text       = "TOTAL: $total",
                modifier   = Modifier.padding(horizontal = 12.dp),
                color      = Color.Gray,
                fontWeight = FontWeight.Bold,
                style      = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(2.dp))

            val query = searchQuery.value
            // Matching uses contains with ignoreCase set to true, so an empty query keeps every
            // item and "ALI" matches "ali01". The offline list used by the else branch needs both
            // service and user to match exactly. With secrets a, b and c, and active sessions
            // PPPoE/b plus another service for c, Offline holds a and c.
            val filtered: List<Any> = when (tab) {
                0 -> secrets.value.filter { it.name.contains(query, true) }
                1 -> profiles.value.filter { it.name.contains(query, true) }
                // Online rows are matched on user, not name, and only PPPoE sessions are included,
                // the same rule as the Online total above.
                2 -> active.value.filter { it.service == "PPPoE" && it.user.contains(query, true) }
                else -> offline.filter { it.name.contains(query, true) }
            }
            // With pageSize 10, a list of 20 gives exactly 2 pages and a list of 21 gives 3. An
            // empty result gives 0 pages: the effect below keeps the page at 1, and the footer
            // stays hidden.
            val totalPages = ceil(filtered.size.toDouble() / pageSize).toInt()
            // A delete or reload that shrinks the list moves a page past the end back to the last one.
            LaunchedEffect(totalPages) { if (page.intValue > totalPages) page.intValue = maxOf(totalPages, 1) }
            // Pages are 1-based, so page 1 maps to chunk 0. With 23 items and a pageSize of 10,
            // the chunks hold 10, 10 and 3 items, and page 3 shows 3 rows. A page past the last
            // chunk, until the effect above moves it back, gives an empty list instead of
            // throwing. pageSize must be positive, because chunked rejects zero.
            val pageItems = filtered.chunked(pageSize).getOrNull(page.intValue - 1) ?: emptyList()

            // weight(1f) gives the list all the height left after the fixed rows, which keeps the
            // pagination row and the tab bar at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                // The spinner appears only while isLoading is set and nothing matches. Once
                // matching items exist, the list stays visible during reloads. An empty result
                // after loading shows a blank list with no message.
                if (viewModel.isLoading && filtered.isEmpty()) {
                    Box(
                        modifier         = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    LazyColumn(
                        modifier            = Modifier.fillMaxSize(),
                        contentPadding      = PaddingValues(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Rows come from pageItems, which holds at most pageSize entries of the
                        // current page. They are typed as Any because the four tabs mix three item
                        // types.
                        items(pageItems) { item ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Tapping a secret row or an online row records it as
                                        // selected. Profile rows have no branch here, so tapping
                                        // their body does nothing.
                                        when (item) {
                                            is PPPoEUser -> selectedSecret.value = item
                                            is ActiveUser -> selectedActive.value = item
                                        }
                                    },
                                shape    = RoundedCornerShape(8.dp),
                                color    = MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Row(
                                    modifier          = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The else branch yields an empty label but cannot be reached,
                                    // since the four lists only hold these three types.
                                    Text(
                                        text     = when (item) {
                                            is PPPoEUser -> item.name
                                            is MikroTikProfile -> item.name
                                            is ActiveUser -> item.user
                                            else -> ""
                                        },
                                        modifier = Modifier.weight(1f)
                                    )
                                    when (item) {
                                        is PPPoEUser -> {
                                            // Editing a secret does not set editingSec directly.
                                            // Instead it builds LaunchPasswordFetch with the
                                            // scope, view model, item and editingSec, and invokes
                                            // it at once.
                                            IconButton(onClick = { LaunchPasswordFetch(scope, viewModel, item, editingSec)() }) {
                                                Icon(Icons.Rounded.Edit, contentDescription = "Edit")
                                            }
                                            // Delete only marks the secret in secToDelete; nothing
                                            // is removed from the list here.
                                            IconButton(onClick = { secToDelete.value = item }) {
                                                Icon(Icons.Rounded.Delete, contentDescription = "Delete")
                                            }
                                        }
                                        is MikroTikProfile -> {
                                            // Profiles get their edit and delete targets set
                                            // directly, mirroring the secret row but without the
                                            // extra call.
                                            IconButton(onClick = { editingProf.value = item }) {
                                                Icon(Icons.Rounded.Edit, contentDescription = "Edit")
                                            }
                                            IconButton(onClick = { profToDelete.value = item }) {
                                                Icon(Icons.Rounded.Delete, contentDescription = "Delete")
                                            }
                                        }
                                        is ActiveUser -> {
                                            // Online sessions offer only removal, which records
                                            // the session in activeToRemove. Offline rows are
                                            // PPPoEUser items, so they get the secret edit and
                                            // delete buttons instead.
                                            IconButton(onClick = { activeToRemove.value = item }) {
                                                Icon(Icons.Rounded.Close, contentDescription = "Remove")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ── Pagination ────────────────────────────────────────────────
            Row(
                modifier              = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // The footer appears only when there are two or more pages. Its arguments are the
                // page count and the current page, then a callback that resets to page 1 and calls
                // ensurePppLoaded(true) directly rather than inside scope. The last is a callback
                // that sets the page to the number it receives.
                if (totalPages > 1) {
                    PaginationFooter(
                        totalPages,
                        page.intValue,
                        {
                            page.intValue = 1
                            viewModel.ensurePppLoaded(true)
                        },
                        { page.intValue = it }
                    )
                }
            }

            // ── Sub-tabs ───────────────────────────────────────────────────
            val tabs = listOf(
                Triple(Icons.Rounded.Key, "Secrets", Color(0xFF06B6D4)),
                Triple(Icons.Rounded.List, "Profiles", Color(0xFF64748B)),
                Triple(Icons.Rounded.Wifi, "Online", Color(0xFF10B981)),
                Triple(Icons.Rounded.CloudOff, "Offline", Color(0xFFEF4444))
            )
            Surface(
                color           = MaterialTheme.colorScheme.surface,
                shadowElevation = 2.dp
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // The indices here must line up with the when branches above: 0 is Secrets, 1
                    // is Profiles, 2 is Online and anything else is Offline. Reordering this list
                    // therefore changes which data each tab shows. Each colour tints the icon and
                    // label only on the selected tab; the others are grey.
                    tabs.forEachIndexed { index, (icon, label, tint) ->
                        val selected = tabIndex.intValue == index
                        Column(
                            modifier            = Modifier
                                .weight(1f)
                                .clickable {
                                    // Switching tabs resets to page 1 but keeps the search text,
                                    // so the same query filters the new tab.
                                    tabIndex.intValue = index
                                    page.intValue = 1
                                },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                icon,
                                contentDescription = label,
                                tint               = if (selected) tint else Color.Gray
                            )
                            Text(
                                text  = label,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (selected) tint else Color.Gray
                            )
                        }
                    }
                }
            }
        }
    }
}

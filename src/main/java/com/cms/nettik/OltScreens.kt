/*
 * Compose screens for OLTs, their PONs and their ONUs, all reading MikroTikViewModel flows and
 * sending user actions back to the view model. The list screen opens a detail screen by the route
 * "olt/<id>", which opens a PON screen by "pon/<oltId>/<rawIndex>". Each screen asks the view
 * model to load its data when it first composes, and a PON card loads its ONUs only when it is
 * opened. Screen-local state such as SNMP test results, the add or edit dialog and the open PON
 * key lives in remember and is dropped when the screen is left.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ONU fields requested each time these screens load the ONUs of a PON, both on the PON screen
 * and when a PON card is opened.
 */
private val ONU_FIELDS = setOf("status", "rxPower", "serial")

/** The OLTs: search, add, edit, remove and test, with each one's vendor, uptime and CPU. */
@Composable
fun OltScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val olts = viewModel.olts.collectAsState().value
    val search = viewModel.oltSearch.collectAsState().value
    val vendors = viewModel.oltVendorMap.collectAsState().value
    val uptimes = viewModel.oltUptimeMap.collectAsState().value
    val cpus = viewModel.oltCpuMap.collectAsState().value
    val errors = viewModel.oltErrorMap.collectAsState().value
    // SNMP test results keyed by OLT id; they exist only on this screen, and on a card they are
    // shown in place of the view model's error for that OLT.
    val tests = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Together with adding this picks the dialog: a non-null value edits that OLT, while adding
    // with a null value creates a new one.
    val editing = remember { mutableStateOf<Olt?>(null) }
    val adding = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { viewModel.ensureOltLoaded() }
    // The key is the list of ids, so PONs are requested again when an OLT is added, removed or
    // reordered, but not when only other fields of an OLT change.
    LaunchedEffect(olts.map { it.id }) { olts.forEach { viewModel.ensurePonsLoaded(it.id) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali") }
            Text(Screen.Olt.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = { adding.value = true }) { Icon(Icons.Rounded.Add, contentDescription = "Tambah OLT") }
        }
        OutlinedTextField(value = search, onValueChange = viewModel::setOltSearch, label = { Text("Cari OLT") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), textStyle = inputTextStyle(true), colors = outlinedColorsForField(true))
        olts.filter { search.isBlank() || it.label.contains(search, true) || it.host.contains(search, true) }.forEach { olt ->
            OltCard(
                olt, listOfNotNull(vendors[olt.id], uptimes[olt.id]?.let { "uptime $it" }, cpus[olt.id]?.let { "CPU $it%" }).joinToString(" • "),
                tests.value[olt.id] ?: errors[olt.id], scope,
                onOpenDetail = { navController.navigate("olt/${olt.id}") },
                onRefresh = { tests.value -= olt.id; viewModel.ensurePonsLoaded(olt.id, true) },
                onTest = {
                    scope.launch {
                        // testSnmp returns a success flag and a reply text; each result is stored
                        // under its OLT id, so several cards can show their results at once.
                        val (ok, reply) = viewModel.testSnmp(olt.host, olt.community, olt.port)
                        // A new map is assigned instead of changing the old one, so the state
                        // changes and the card recomposes. A later test on the same OLT replaces
                        // the earlier text, and the "SNMP OK" prefix is what the card uses to pick
                        // green.
                        tests.value = tests.value + (olt.id to if (ok) "SNMP OK: $reply" else "SNMP gagal: $reply")
                    }
                },
                onEdit = { editing.value = olt },
                onRemove = { viewModel.removeOlt(olt.id) }
            )
        }
    }
    // One dialog serves both add and edit; while both flags are off it is not composed and its
    // field states are discarded.
    if (adding.value || editing.value != null) {
        val o = editing.value
        // The field states are keyed on the edited OLT, so editing another OLT starts from that
        // OLT's values; a new OLT starts with port 161 and community public.
        val host = remember(o) { mutableStateOf(o?.host ?: "") }
        val port = remember(o) { mutableStateOf("${o?.port ?: 161}") }
        val community = remember(o) { mutableStateOf(o?.community ?: "public") }
        val label = remember(o) { mutableStateOf(o?.label ?: "") }
        val close = { adding.value = false; editing.value = null }
        FormDialog(if (o == null) "Tambah OLT" else "Edit OLT", close, "Simpan", {
            // A port that is not a whole number falls back to 161; for example "16a" is saved as
            // 161.
            val p = port.value.toIntOrNull() ?: 161
            // Adding passes the raw fields to addOlt. Editing copies the OLT with the new values,
            // drops its old test result so it cannot describe the previous settings, and forces
            // its PONs to reload.
            if (o == null) viewModel.addOlt(host.value, community.value, p, label.value)
            else { viewModel.updateOlt(o.copy(host = host.value, port = p, community = community.value, label = label.value)); tests.value -= o.id; viewModel.ensurePonsLoaded(o.id, true) }
            // Clearing both flags removes the dialog whether it was adding or editing.
            close()
        }) { Field("Host", host); Field("Port", port); Field("Community", community); Field("Label", label) }
    }
}

/**
 * Shows one OLT and sends every action back through callbacks, keeping no state of its own; the
 * title falls back to the host when the label is blank.
 */
@Composable
private fun OltCard(
    olt: Olt, summary: String, message: String?, scope: CoroutineScope,
    onOpenDetail: () -> Unit, onRefresh: () -> Unit, onTest: () -> Unit, onEdit: () -> Unit, onRemove: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(olt.label.ifBlank { olt.host }, style = MaterialTheme.typography.titleMedium)
                    Text("${olt.host}:${olt.port} • ${olt.pons.size} PON", style = MaterialTheme.typography.bodySmall)
                    if (summary.isNotBlank()) Text(summary, style = MaterialTheme.typography.bodySmall)
                }
                // Detail and refresh run through oltCardOpenDetail and oltCardRefresh in a
                // coroutine on the passed scope, while test, edit and remove call their callbacks
                // directly.
                IconButton(onClick = { scope.launch { oltCardOpenDetail(onOpenDetail) } }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "Detail OLT") }
            }
            // The colour is chosen from the text itself: only messages starting with "SNMP OK" are
            // green, so failed tests and view model errors use the error colour.
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = if (it.startsWith("SNMP OK")) Green else MaterialTheme.colorScheme.error) }
            Row {
                IconButton(onClick = onTest) { Icon(Icons.Rounded.NetworkCheck, contentDescription = "Test SNMP") }
                IconButton(onClick = { scope.launch { oltCardRefresh(onRefresh) } }) { Icon(Icons.Rounded.Refresh, contentDescription = "Refresh OLT") }
                IconButton(onClick = onEdit) { Icon(Icons.Rounded.Edit, contentDescription = "Edit OLT") }
                // Removal calls removeOlt at once, with no confirmation step on this screen.
                IconButton(onClick = onRemove) { Icon(Icons.Rounded.Delete, contentDescription = "Hapus OLT") }
            }
        }
    }
}

/** One OLT: its PONs with their ONU counts, ONU loading, interface names and SNMP diagnostics. */
@Composable
fun OltDetailScreen(viewModel: MikroTikViewModel, navController: NavHostController, oltId: String) {
    val scope = rememberCoroutineScope()
    // The OLT is looked up by id in the shared list on every recomposition, so it is null whenever
    // no OLT in that list has this id.
    val olt = viewModel.olts.collectAsState().value.find { it.id == oltId }
    // These two are kept as State objects rather than values, because they are handed on to
    // PonCardContent as they are.
    val ponLoadingMap = viewModel.ponLoadingMap.collectAsState()
    val snmpProgress = viewModel.snmpProgress.collectAsState()
    val ifDescr = viewModel.oltIfDescrMap.collectAsState().value[oltId]
    val snmpRaw = viewModel.oltSnmpRaw.collectAsState().value[oltId]
    val error = viewModel.oltErrorMap.collectAsState().value[oltId]
    val expandedPon = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(oltId) { viewModel.ensurePonsLoaded(oltId) }
    // Events are collected for as long as this screen stays composed, and each one replaces the
    // message; an OLT error, when present, is shown instead of it.
    LaunchedEffect(Unit) { viewModel.oltActionEvents.collect { message.value = it } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali") }
            Text(olt?.label ?: oltId, style = MaterialTheme.typography.titleLarge)
        }
        // return@Column skips the rest of the column when the id matches no OLT, leaving only the
        // header and the not-found text.
        if (olt == null) { Text("OLT tidak ditemukan"); return@Column }
        (error ?: message.value)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row {
            // ONU and interface loading suspend on this screen's scope, so leaving the screen
            // cancels them; the diagnostics call is made without a coroutine here.
            TextButton(onClick = { scope.launch { viewModel.fetchOnuProgress(oltId, olt.pons) } }) { Text("Muat ONU") }
            TextButton(onClick = { scope.launch { viewModel.fetchIfDescrForOlt(oltId) } }) { Text("Interfaces") }
            TextButton(onClick = { viewModel.fetchSnmpWalksForOlt(oltId) }) { Text("Diagnostik") }
        }
        // The bar fills to current over total for this OLT; for example 3 of 12 fills a quarter of
        // it.
        snmpProgress.value[oltId]?.let { p -> LinearProgressIndicator(progress = { p.current.toFloat() / p.total }, modifier = Modifier.fillMaxWidth()) }
        olt.pons.forEach { pon ->
            Card(Modifier.fillMaxWidth()) {
                // Every PON card on this screen shares one expandedPon state, so opening one PON
                // closes the one opened before it.
                PonCardContent(pon, oltId, scope, viewModel, ponLoadingMap, snmpProgress, expandedPon)
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Online ${pon.online}/${pon.total}", modifier = Modifier.weight(1f))
                    // Both disablePon and the ONU route use the PON's rawIndex, the same value
                    // PonDetailScreen uses to find the PON.
                    TextButton(onClick = { viewModel.disablePon(oltId, pon.rawIndex) }) { Text("Disable PON") }
                    TextButton(onClick = { navController.navigate("pon/$oltId/${pon.rawIndex}") }) { Text("ONU") }
                }
            }
        }
        ifDescr?.let { list ->
            Text("Interfaces", style = MaterialTheme.typography.titleMedium)
            // The pairs are ordered by IfIndexPairComparator and each one is shown as its index
            // followed by its name.
            list.sortedWith(IfIndexPairComparator()).forEach { (index, name) -> Text("$index  $name", style = MaterialTheme.typography.bodySmall) }
        }
        snmpRaw?.let { rows ->
            Text("Diagnostik SNMP", style = MaterialTheme.typography.titleMedium)
            // The diagnostic rows are shown in the order the view model stored them, one OID and
            // value per line.
            rows.forEach { (oid, value) -> Text("$oid = $value", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** The ONUs of one PON: serial, status and RX power, as the PON card colours them. */
@Composable
fun PonDetailScreen(viewModel: MikroTikViewModel, navController: NavHostController, oltId: String, ponIndex: Int) {
    val scope = rememberCoroutineScope()
    // The PON is reached through the OLT list, so it is null until that OLT with a PON of this
    // rawIndex is present; the screen then shows only the header and any message.
    val pon = viewModel.olts.collectAsState().value.find { it.id == oltId }?.pons?.find { it.rawIndex == ponIndex }
    val ponLoadingMap = viewModel.ponLoadingMap.collectAsState()
    val snmpProgress = viewModel.snmpProgress.collectAsState()
    val message = remember { mutableStateOf<String?>(null) }
    // ONUs are fetched again only when oltId or ponIndex changes, and this call passes no force
    // flag.
    LaunchedEffect(oltId, ponIndex) { viewModel.fetchOnusForPon(oltId, ponIndex, ONU_FIELDS) }
    LaunchedEffect(Unit) { viewModel.oltActionEvents.collect { message.value = it } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali") }
            Text(pon?.name ?: "PON $ponIndex", style = MaterialTheme.typography.titleLarge)
        }
        message.value?.let { Text(it) }
        if (pon != null) {
            // This card gets its own expanded state, already set to this PON's key, so it starts
            // open and the expand icon shows it as open.
            Card(Modifier.fillMaxWidth()) { PonCardContent(pon, oltId, scope, viewModel, ponLoadingMap, snmpProgress, remember { mutableStateOf(ponIndex.toString()) }) }
            pon.onuList.forEach { onu ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The serial is shown, or the ONU id when the serial is blank; the reboot
                    // always goes by the id.
                    Text(onu.serial.ifBlank { onu.id }, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.rebootOnu(oltId, onu.id) }) { Text("Reboot ONU") }
                }
            }
        }
    }
}

/** Opens or closes a PON card; opening it loads the PON's ONUs. */
internal fun ponToggleAction(pon: Pon, scope: CoroutineScope, expandedPon: MutableState<String?>, model: MikroTikViewModel, oltId: String): () -> Unit = {
    val key = pon.rawIndex.toString()
    expandedPon.value = if (expandedPon.value == key) null else key
    if (expandedPon.value == key) scope.launch { model.fetchOnusForPon(oltId, pon.rawIndex, ONU_FIELDS, force = false) }
}

@Composable
internal fun PonIconContent(pon: Pon, expandedPon: MutableState<String?>) {
    // The compared key is the PON's rawIndex as text, the same key ponToggleAction stores, so the
    // icon shows open only for the PON that toggle opened.
    val open = expandedPon.value == pon.rawIndex.toString()
    Icon(if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, contentDescription = if (open) "Tutup ${pon.name}" else "Buka ${pon.name}")
}

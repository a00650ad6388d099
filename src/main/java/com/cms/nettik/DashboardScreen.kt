package com.cms.nettik

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * The dashboard: connects to the active router when it opens, then shows the router's figures,
 * sessions, traffic, live report, customers due and logs, which the view model's polling keeps
 * current. It leads to the other screens.
 */
@Composable
fun DashboardScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    val stats = viewModel.dashboardStats.collectAsState()
    val selectedInterface by viewModel.selectedInterface.collectAsState()
    val logs by viewModel.logs.collectAsState()
    val live by viewModel.liveReportStats.collectAsState()
    val liveVersion by viewModel.liveReportVersion.collectAsState()
    val expiring by viewModel.expiringSoonPpp.collectAsState()
    val overdue = viewModel.overduePpp.collectAsState()
    val overdueExpanded = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { if (!viewModel.isConnected) viewModel.connectToRouter() }
    LaunchedEffect(viewModel.isConnected) { if (viewModel.isConnected) viewModel.ensureExpiringPppLoaded(true) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Dashboard", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        viewModel.isConnected -> "Terhubung: ${viewModel.getSavedRouterConfig().label}"
                        viewModel.isConnecting -> "Menghubungkan..."
                        else -> "Tidak terhubung"
                    },
                    fontSize = 11.sp, color = if (viewModel.isConnected) Green else Gray
                )
            }
            IconButton(onClick = { viewModel.forceDisconnect() }) { Icon(Icons.Rounded.WifiOff, contentDescription = "Putuskan") }
            IconButton(onClick = { navController.navigate(Screen.Settings.route) }) { Icon(Icons.Rounded.Settings, contentDescription = Screen.Settings.title) }
            IconButton(onClick = {
                viewModel.logout()
                navController.navigate(Screen.Login.route) { popUpTo(0) }
            }) { Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = "Logout") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                val shortcuts = listOfNotNull(Screen.PPPoE, Screen.Hotspot, Screen.PPPReport, Screen.Acs.takeIf { viewModel.acsEnabled }, Screen.Olt.takeIf { viewModel.showOltShortcut })
                LazyRow(Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(shortcuts) { s -> AssistChip(onClick = { navController.navigate(s.route) }, label = { Text(s.title) }, leadingIcon = { Icon(s.icon, null) }) }
                }
            }
            item {
                val error = viewModel.errorMessage
                if (error != null && !viewModel.isConnected) {
                    Card(Modifier.fillMaxWidth().padding(14.dp)) { Text(error, color = Red, modifier = Modifier.padding(12.dp)) }
                } else if (viewModel.isConnecting) {
                    CircularProgressIndicator(Modifier.padding(14.dp))
                }
            }
            if (viewModel.isConnected) {
                item {
                    val s = stats.value
                    Column(Modifier.padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CompactStatCard(Modifier.weight(1f), CyanAccent, Icons.Rounded.Memory, "CPU", s.cpuLoad, "${s.cpuCount} core", s.cpuFrequency)
                            CompactStatCard(Modifier.weight(1f), Green, Icons.Rounded.Storage, "MEMORY", s.freeMemory, s.totalMemory, "HDD ${s.freeHdd} / ${s.totalHdd}")
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CompactStatCard(Modifier.weight(1f), Color(0xFF8B5CF6), Icons.Rounded.Timer, "UPTIME", s.uptime, null, "${s.boardName} • ${s.version}")
                            CompactStatCard(Modifier.weight(1f), Color(0xFFF59E0B), Icons.Rounded.Thermostat, "HEALTH", s.temperature, null, "Voltage ${s.voltage}", Icons.Rounded.Settings, { navController.navigate(Screen.Settings.route) })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CompactSessionCard(Modifier.weight(1f), Icons.Rounded.People, "PPP AKTIF", s.activePPPoE, CyanAccent)
                            CompactSessionCard(Modifier.weight(1f), Icons.Rounded.Wifi, "HOTSPOT AKTIF", s.activeHotspot, Green)
                        }
                    }
                }
                item { DashboardTrafficItem(stats.value.traffic.firstOrNull { it.name == selectedInterface }, stats, viewModel) }
                item { LiveReportItem(viewModel) }
                if (liveVersion != "disabled") item {
                    Row(Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CompactStatCard(Modifier.weight(1f), CyanAccent, Icons.Rounded.Router, "HARI INI", "${live.todayVcr}", "voucher", "Rp ${"%,.0f".format(live.todayIncome)}")
                        CompactStatCard(Modifier.weight(1f), Green, Icons.Rounded.Router, "BULAN INI", "${live.monthVcr}", "voucher", "Rp ${"%,.0f".format(live.monthIncome)}")
                    }
                }
                item {
                    Card(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Column(Modifier.padding(10.dp)) {
                            Text("Pelanggan Segera Jatuh Tempo", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Black)
                            if (expiring.isEmpty()) Text("-", fontSize = 12.sp)
                            expiring.forEach { (name, due) -> Text("$name • $due", fontSize = 12.sp) }
                        }
                    }
                }
                item { Card(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) { with(OverdueCardContent(overdueExpanded, overdue)) { invoke() } } }
                item {
                    Card(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Column(Modifier.padding(10.dp)) {
                            Text("LOG", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Black)
                            logs.forEach { Text("${it.time}  ${it.topics}  ${it.message}", fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
}

/** A stat card: the card around CompactStatCardContent's content. */
@Composable
fun CompactStatCard(
    modifier: Modifier, color: Color, icon: ImageVector, title: String, value: String, valueSuffix: String?, sub: String?,
    actionIcon: ImageVector? = null, onAction: (() -> Unit)? = null
) {
    Card(modifier) { CompactStatCardContent(actionIcon, onAction, color, icon, title, valueSuffix, value, sub, Color.Gray) }
}

/** Active session count of one service. */
@Composable
fun CompactSessionCard(modifier: Modifier, icon: ImageVector, title: String, count: Int, tint: Color) {
    Card(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CompactSessionCardIcon(icon, tint)
            Column {
                Text(title, color = Color.Gray, fontSize = 8.sp, fontWeight = FontWeight.Black)
                Text("$count", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/** Current receive and transmit rates of one interface, and their recent history. */
@Composable
fun CompactTrafficCard(traffic: InterfaceTraffic) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Row {
                Text("RX ${formatBps(traffic.historyRx.lastOrNull() ?: 0f)}", color = CyanAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("TX ${formatBps(traffic.historyTx.lastOrNull() ?: 0f)}", color = Green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            TrafficChart(traffic.historyRx, traffic.historyTx)
        }
    }
}

@Composable
private fun ColumnScope.TrafficChart(rx: List<Float>, tx: List<Float>) {
    Canvas(Modifier.fillMaxWidth().height(60.dp).padding(top = 6.dp)) {
        val top = (rx + tx).maxOrNull()?.takeIf { it > 0f } ?: 1f
        for ((points, color) in listOf(rx to CyanAccent, tx to Green)) {
            val step = size.width / 39f
            points.zipWithNext().forEachIndexed { i, (a, b) ->
                drawLine(color, Offset(i * step, size.height * (1 - a / top)), Offset((i + 1) * step, size.height * (1 - b / top)), strokeWidth = 3f)
            }
        }
    }
}

private fun formatBps(bps: Float): String = when {
    bps >= 1_000_000f -> "%.1f Mbps".format(bps / 1_000_000f)
    bps >= 1_000f -> "%.1f Kbps".format(bps / 1_000f)
    else -> "%.0f bps".format(bps)
}

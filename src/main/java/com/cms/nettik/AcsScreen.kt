package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * ACS: its connection settings with a connection test, and the list of devices it manages; a
 * device opens its own screen.
 */
@Composable
fun AcsScreenImpl(viewModel: MikroTikViewModel, navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val saved = remember { viewModel.getSavedAcsConfig() }
    val enabled = remember { mutableStateOf(saved.enabled) }
    val host = remember { mutableStateOf(saved.host) }
    val port = remember { mutableStateOf(saved.port) }
    val protocol = remember { mutableStateOf(saved.protocol) }
    val username = remember { mutableStateOf(saved.username) }
    val password = remember { mutableStateOf(saved.password) }
    val testResult = remember { mutableStateOf("") }
    val testing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<AcsDeviceDetail?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val devices = viewModel.acsDevices.collectAsState()
    val load: (Boolean) -> Unit = { force ->
        scope.launch {
            status.value = when {
                !viewModel.acsEnabled -> "ACS nonaktif: aktifkan di pengaturan di atas."
                viewModel.getAcsDevicesCached(force).first -> null
                else -> "ACS tidak dapat dihubungi."
            }
        }
    }
    LaunchedEffect(Unit) { load(false) }
    LaunchedEffect(selected.value) {
        selected.value?.let {
            selected.value = null
            navController.navigate("acs_device/${android.net.Uri.encode(it.deviceId)}")
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali") }
                Text(Screen.Acs.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                Text("Aktif")
                Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Field("Host", host); Field("Port", port); Field("Protocol", protocol); Field("Username", username); Field("Password", password)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        viewModel.saveAcsConfig(enabled.value, host.value, port.value, protocol.value, username.value, password.value)
                        runRefresh(viewModel)
                        load(true)
                    }) { Text("Simpan") }
                    OutlinedButton(onClick = {
                        testing.value = true
                        scope.launch { runConnectionTest(viewModel, enabled, host, port, protocol, username, password, testResult, testing) }
                    }, enabled = !testing.value) { Text("Test") }
                }
                if (testResult.value.isNotEmpty()) Text(testResult.value)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Perangkat (${devices.value.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { load(true) }) { Text("Refresh") }
            }
            status.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        items(devices.value, key = { it.deviceId }) { d -> Card(Modifier.fillMaxWidth()) { AcsDeviceCardContent(d, selected) } }
        if (viewModel.acsEnabled && devices.value.isNotEmpty()) item {
            TextButton(onClick = { scope.launch { viewModel.loadMoreAcsDevicesChunk(skip = devices.value.size) } }) { Text("Muat lagi") }
        }
    }
}

/** A small rounded label on a device card. */
@Composable
fun InfoChip(text: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

/** The label of a device card's button that opens the device. */
@Composable
fun SelectDeviceButtonContent() {
    Text("Buka")
    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
}

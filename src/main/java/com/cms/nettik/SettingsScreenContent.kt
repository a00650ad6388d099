/*
 * Builds the router settings screen in Jetpack Compose. SettingsScreen holds every piece of form
 * and notice state in remembered MutableState objects and seeds the form from the view model's
 * active router. It hands all of that state to SettingsScreenContent, which reads and writes those
 * same objects. Picking an entry in the router selector fills the form and makes that router
 * active on the model; Save, Delete and Ping read the form back and call addOrUpdateRouter,
 * removeRouter or testConnection. Status lines are cleared after three seconds by coroutines on
 * the screen's scope, and the lower rows toggle dashboard shortcuts or navigate to other routes.
 */
package com.cms.nettik

import androidx.compose.material.icons.filled.Edit
import androidx.navigation.NavHostController
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws the settings body from state objects owned by SettingsScreen. It keeps no form values of
 * its own apart from the selector's shown label, so every write here reaches the caller's state
 * and is seen on the next recomposition. The ColumnScope receiver means it can only be called
 * inside a Column. The model is used directly for router writes, the shortcut flags and the
 * connection status.
 */
@Composable
private fun ColumnScope.SettingsScreenContent(
    routers: State<List<RouterConfig>>,
    model: MikroTikViewModel,
    selectedIndex: MutableState<Int>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    label: MutableState<String>,
    passVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    savedConfigNotice: MutableState<String?>,
    savedConfigColor: MutableState<Color>,
    isDark: Boolean,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
    nav: NavController,
    savedAcsNotice: MutableState<String?>,
    savedAcsColor: MutableState<Color>
) {
    // Router connection settings, dashboard shortcut toggles and links to other settings screens.
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Header for Router API Settings
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            ) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(6.dp))
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("Router API Settings", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text("Pilih Router", color = Color.Gray, fontSize = 12.sp)
    // Entry 0 is "(New)", so router indices are shifted by one in this list
    val routerLabels = listOf("(New)") + routers.value.map { if (it.label.isBlank()) it.host else it.label }
    // Remembered with no key, so it is computed from selectedIndex only on first composition.
    // After that it changes only through onRouterSelected or the Delete button. Index 0 maps to
    // routerLabels[1], the first router, while -1 or an index past the list falls back to "(New)".
    val selRouterLabel = remember {
        mutableStateOf(
            if (selectedIndex.value >= 0
            ) routerLabels.getOrNull(selectedIndex.value + 1) ?: "(New)"
            else "(New)"
        )
    }

    // Rebuilt when the label list, routers or model change, so the lookup in the lambda uses the
    // current labels. It takes the position in routerLabels, since two routers may share a label.
    val onRouterSelected: (Int) -> Unit = remember(routerLabels, routers, model) {
        { pos: Int ->
            val sel = routerLabels[pos]
            selRouterLabel.value = sel
            // The new-router case is chosen by comparing the label text with "(New)". The form is
            // reset to blank fields and the port 8728, the same fallback the Ping button uses.
            // setActiveRouter is not called here, so the model's active router stays as it was.
            if (sel == "(New)") {
                selectedIndex.value = -1
                host.value = ""
                port.value = "8728"
                user.value = ""
                pass.value = ""
                label.value = ""
            } else {
                // Position 0 of routerLabels is "(New)", so one is subtracted to get the router
                // index. For the labels ["(New)", "A", "B"], picking "B" gives 2 - 1 = 1.
                val idx = pos - 1
                selectedIndex.value = idx
                // getOrNull returns null when idx is past the current list, and each field then
                // takes the same fallback as the "(New)" case.
                val r = routers.value.getOrNull(idx)
                host.value = r?.host ?: ""
                port.value = r?.port ?: "8728"
                user.value = r?.user ?: ""
                pass.value = r?.pass ?: ""
                // A saved router with a blank label leaves the label field blank, because the host
                // fallback applies only when r is null. The selector still shows its host, taken
                // from routerLabels.
                label.value = r?.label ?: (r?.host ?: "")
                // The picked router becomes the model's active one as soon as it is chosen, before
                // any save.
                model.setActiveRouter(idx)
            }
        }
    }

    // The selector gets the labels by position, the router list, the label to show as selected,
    // and the callback that takes a position in routerLabels.
    DetailedRouterSelector(routerLabels, routers.value, selRouterLabel.value, onRouterSelected)

        Spacer(modifier = Modifier.height(10.dp))

        // Each field writes straight into its MutableState from SettingsScreen, so the typed
        // values survive recomposition and are what Save and Ping read. The port is kept as text;
        // only Ping converts it to a number.
        OutlinedTextField(value = host.value,
            onValueChange = { host.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            textStyle = inputTextStyle(true).copy(fontSize = 14.sp),
            label = { Text("Host") },
            shape = RoundedCornerShape(10.dp),
            colors = outlinedColorsForField(true)
        )
        OutlinedTextField(value = port.value,
            onValueChange = { port.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            textStyle = inputTextStyle(true).copy(fontSize = 14.sp),
            label = { Text("Port") },
            shape = RoundedCornerShape(10.dp),
            colors = outlinedColorsForField(true))
        OutlinedTextField(value = user.value,
            onValueChange = { user.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            textStyle = inputTextStyle(true).copy(fontSize = 14.sp),
            label = { Text("User") },
            shape = RoundedCornerShape(10.dp),
            colors = outlinedColorsForField(true))
        // passVisible, which is also handed to PasswordToggleIcon, decides whether the text is
        // masked. Masking changes only what is displayed, never pass.value.
        OutlinedTextField(value = pass.value,
            onValueChange = { pass.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            textStyle = inputTextStyle(true).copy(fontSize = 14.sp),
            label = { Text("Pass") },
            trailingIcon = { PasswordToggleIcon(passVisible = passVisible) },
            visualTransformation = if (passVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            shape = RoundedCornerShape(10.dp),
            colors = outlinedColorsForField(true))
        // A blank label here is replaced by the host when Save builds the config.
        OutlinedTextField(value = label.value,
            onValueChange = { label.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            textStyle = inputTextStyle(true),
            label = { Text("Label") },
            shape = RoundedCornerShape(10.dp),
            colors = outlinedColorsForField(true)
        )

        Spacer(modifier = Modifier.height(6.dp))

        // Four equal action columns: save, delete, ping, home
        Row(modifier = Modifier.fillMaxWidth().imePadding(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each column has weight 1f, so the four split the row width equally after the 8 dp
            // gaps. imePadding keeps the row above the on-screen keyboard, and the small caption
            // under each button repeats its text.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Builds the config from the form and uses the host as the label when the label is
                // blank; for example, host "gw" with an empty label is saved labelled "gw". A null
                // index asks the model to add a router, a non-negative one to update that slot.
                // The router is then looked up in savedRouters by host, port and user only, and
                // the first match becomes active; with no match, the active router is left
                // unchanged.
                Button(onClick = {
                    val rc = RouterConfig(host.value, port.value, user.value, pass.value, if (label.value.isBlank()) host.value else label.value)
                    model.addOrUpdateRouter(if (selectedIndex.value >= 0) selectedIndex.value else null, rc)
                    val idx = model.savedRouters.value.indexOfFirst { it.host == rc.host && it.port == rc.port && it.user == rc.user }
                    if (idx >= 0) model.setActiveRouter(idx)
                    savedConfigNotice.value = "Tersimpan: Konfigurasi"
                    savedConfigColor.value = Green
                    scope.launch { delay(3000); savedConfigNotice.value = null }
                }, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = CyanAccent)) { Text("Simpan") }
                Spacer(modifier = Modifier.height(4.dp))
                Text("Simpan", color = Color(0xFF0F172A), fontSize = 11.sp)
            }

            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Does nothing while the form is on "(New)", that is while selectedIndex is -1.
                OutlinedButton(onClick = {
                    if (selectedIndex.value >= 0) {
                        // After removal, the index and the selector label go back to "(New)" and
                        // the form gets the same values as picking "(New)". This way no later Save
                        // or Delete points at the removed slot.
                        model.removeRouter(selectedIndex.value)
                        selectedIndex.value = -1
                        selRouterLabel.value = "(New)"
                        host.value = ""; port.value = "8728"; user.value = ""; pass.value = ""; label.value = ""
                        // The red notice is cleared by the same kind of 3000 ms coroutine as
                        // Save's green one.
                        savedConfigNotice.value = "Router dihapus"
                        savedConfigColor.value = Red
                        scope.launch { delay(3000); savedConfigNotice.value = null }
                    }
                }, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = Red)) { Text("Hapus") }
                Spacer(modifier = Modifier.height(4.dp))
                Text("Hapus", color = Color(0xFF0F172A), fontSize = 11.sp)
            }

            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Sets testing first so the button swaps to the spinner. It also clears the
                // earlier result and notice, so only this run's outcome is shown.
                OutlinedButton(onClick = {
                    testing.value = true
                    testResult.value = null
                    savedConfigNotice.value = null
                    scope.launch {
                        // The 50 ms pause lets the spinner show before the ping starts.
                        delay(50)
                        // The ping logs in with the form's values; the router in use is left alone.
                        try {
                            // A port that is not a whole number, such as an empty field or "87a",
                            // falls back to 8728. Only .first of the result is used, as the
                            // success flag.
                            val ok = model.testConnection(host.value, port.value.toIntOrNull() ?: 8728, user.value, pass.value).first
                            // The outcome is written both to testResult, which stays until the
                            // next ping, and to the notice, which a coroutine clears after 3000
                            // ms.
                            testResult.value = if (ok) "Koneksi OK ✔" else "Gagal koneksi ✘"
                            savedConfigNotice.value = if (ok) "Koneksi OK ✔" else "Koneksi Gagal ✘"
                            savedConfigColor.value = if (ok) Color(0xFF4CAF50) else Color(0xFFFF5252)
                            scope.launch { delay(3000); savedConfigNotice.value = null }
                        } finally {
                            // testing is always reset to false, so the spinner cannot stay on.
                            testing.value = false
                        }
                    }
                }, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFF59E0B)), border = BorderStroke(1.dp, if (isDark) Color.White.copy(alpha = 0.12f) else Color(0xFFCBD5E1))) {
                    // While testing is true the button shows an 18 dp spinner instead of "Ping".
                    // The new content fades in over 180 ms while scaling up from 96%, and the old
                    // content fades out over 120 ms.
                    AnimatedContent(
                        targetState = testing.value,
                        transitionSpec = {
                            (fadeIn(animationSpec = tween(180)) + scaleIn(initialScale = 0.96f)) togetherWith fadeOut(animationSpec = tween(120))
                        }
                    ) { isTesting ->
                        if (isTesting) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color(0xFFFFA000))
                        } else {
                            Text("Ping")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text("Ping", color = Color(0xFF0F172A), fontSize = 11.sp)
            }

            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // popUpTo the graph's start destination removes every entry above it but keeps the
                // start itself. launchSingleTop stops a second Dashboard from being stacked when
                // one is already on top.
                Button(onClick = { nav.navigate(Screen.Dashboard.route) { popUpTo(nav.graph.startDestinationId); launchSingleTop = true } }, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp),  colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF64748B))) { Text("HOME") }
                Spacer(modifier = Modifier.height(4.dp))
                Text("HOME", color = Color(0xFF0F172A), fontSize = 11.sp)
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // The colour is chosen by prefix. "Koneksi OK ✔" starts with "Koneksi OK" and is shown
        // green; "Gagal koneksi ✘" does not and is shown red.
        testResult.value?.let { result ->
            Text(result, modifier = Modifier.padding(top = 2.dp), color = if (result.startsWith("Koneksi OK")) Green else Color.Red, fontSize = 12.sp)
        }
        // Shown in whichever colour the last Save, Delete or Ping set; savedConfigColor starts as
        // Color.Unspecified.
        savedConfigNotice.value?.let { notice -> Text(notice, modifier = Modifier.padding(top = 2.dp), color = savedConfigColor.value, fontSize = 12.sp) }
        // Notice when ACS settings saved
        savedAcsNotice.value?.let { notice -> Text(notice, modifier = Modifier.padding(top = 2.dp), color = savedAcsColor.value, fontSize = 12.sp) }

        // ACS shortcut toggle
        Spacer(modifier = Modifier.height(8.dp))
        // Read on each recomposition. The switch below passes its host, port, protocol, username
        // and password back unchanged, together with the new enabled flag.
        val savedAcsConfig = model.getSavedAcsConfig()
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Show/Hide (ACS)", fontWeight = FontWeight.SemiBold)
                Text("Tampilkan shortcut ACS di dashboard ketika aktif", color = Color.Gray, fontSize = 12.sp)
            }
            // checked comes from model.acsEnabled, not from savedAcsConfig, so the switch moves
            // only when that model property changes.
            Switch(checked = model.acsEnabled, onCheckedChange = { enabled ->
                model.saveAcsConfig(enabled, savedAcsConfig.host, savedAcsConfig.port, savedAcsConfig.protocol, savedAcsConfig.username, savedAcsConfig.password)
            })
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Show/Hide (OLT)", fontWeight = FontWeight.SemiBold)
                Text("Tampilkan shortcut OLT di dashboard ketika aktif", color = Color.Gray, fontSize = 12.sp)
            }
            // Same controlled pattern: checked follows model.showOltShortcut, and the new value is
            // handed to saveShowOltShortcut.
            Switch(checked = model.showOltShortcut, onCheckedChange = { enabled ->
                model.saveShowOltShortcut(enabled)
            })
        }
        // App Login settings navigation
        Spacer(modifier = Modifier.height(8.dp))
        // This row and the two after it only navigate by route; they pass no arguments and read no
        // form state.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("App Login", fontWeight = FontWeight.Bold, color = Color(0xFF1E293B), fontSize = 14.sp)
                Text("Ubah kredensial login aplikasi (default: admin/admin)", color = Color.Gray, fontSize = 11.sp)
            }
            OutlinedButton(onClick = { nav.navigate(Screen.AppLogin.route) }) {
                Text("Ubah")
            }
        }
        // Branding screen for invoice logo and signature upload
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Invoice", fontWeight = FontWeight.Bold, color = Color(0xFF1E293B), fontSize = 14.sp)
                Text("Upload logo dan tanda tangan untuk invoice", color = Color.Gray, fontSize = 12.sp)
            }
            OutlinedButton(onClick = { nav.navigate(Screen.Branding.route) }) {
                Text("Buka")
            }
        }
        // Template Editor button
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Template Editor", fontWeight = FontWeight.Bold, color = Color(0xFF1E293B), fontSize = 14.sp)
                Text("Edit voucher/invoice HTML template dan upload logo", color = Color.Gray, fontSize = 12.sp)
            }
            IconButton(onClick = { nav.navigate(Screen.TemplateEditor.route) }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Filled.Edit, contentDescription = "Template Editor", tint = MaterialTheme.colorScheme.primary)
            }
        }
        // Connection status: error box takes precedence over the connected box
        if (model.errorMessage != null) {
            // The error box is shown even when isConnected is true. errorMessage is read again
            // inside let to get a non-null value for Text.
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, Color.Red.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                shape = RoundedCornerShape(10.dp),
                color = Color.Red.copy(alpha = 0.05f)
            ) {
                model.errorMessage?.let { msg -> Text(msg, color = Color.Red) }
            }
        } else if (model.isConnected) {
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, Green.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                shape = RoundedCornerShape(10.dp),
                color = Green.copy(alpha = 0.05f)
            ) {
                // The label comes from getSavedRouterConfig() rather than from the form, so
                // unsaved edits to the label field do not appear here.
                Text("Terhubung ke ${model.getSavedRouterConfig().label}", color = Green, modifier = Modifier.padding(8.dp))
            }
        }
    }
}

/**
 * Settings: the saved routers and their form, the connection test, the dashboard shortcuts and the
 * links to the app login, branding and template screens. The form starts on the active router.
 */
@Composable
fun SettingsScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    // collectAsState subscribes to savedRouters, so adding or removing a router recomposes the
    // screen and rebuilds routerLabels.
    val routers = viewModel.savedRouters.collectAsState()
    // An active index outside the current list becomes -1. With two routers, an index of 2 or -1
    // both give -1, and current is then a default RouterConfig().
    val active = viewModel.activeRouterIndex.value.takeIf { it in routers.value.indices } ?: -1
    val current = routers.value.getOrNull(active) ?: RouterConfig()
    // These remember calls take no keys, so the form is seeded from current only on first
    // composition. Later changes to the active router fill the form only through the selector
    // callback.
    val selectedIndex = remember { mutableStateOf(active) }
    val host = remember { mutableStateOf(current.host) }
    val port = remember { mutableStateOf(current.port) }
    val user = remember { mutableStateOf(current.user) }
    val pass = remember { mutableStateOf(current.pass) }
    val label = remember { mutableStateOf(current.label) }
    // Every notice, flag and test result starts empty or false, and both colours start as
    // Color.Unspecified until a handler sets them.
    val passVisible = remember { mutableStateOf(false) }
    val savedConfigNotice = remember { mutableStateOf<String?>(null) }
    val savedConfigColor = remember { mutableStateOf(Color.Unspecified) }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val savedAcsNotice = remember { mutableStateOf<String?>(null) }
    val savedAcsColor = remember { mutableStateOf(Color.Unspecified) }
    // The outer Column scrolls the whole page and provides the ColumnScope that
    // SettingsScreenContent needs.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        // rememberCoroutineScope is tied to this screen, so notice timers and a running ping are
        // cancelled when the screen leaves composition; a cancelled ping still runs its finally
        // block and resets testing. isSystemInDarkTheme only picks the Ping button's border
        // colour.
        SettingsScreenContent(
            routers, viewModel, selectedIndex, host, port, user, pass, label, passVisible, rememberCoroutineScope(),
            savedConfigNotice, savedConfigColor, isSystemInDarkTheme(), testing, testResult, navController, savedAcsNotice, savedAcsColor
        )
    }
}

/*
 * Manages PPP secrets, profiles and active sessions from one screen. On entry it connects and
 * loads the secrets, then fetches profiles, and it keeps PPP polling on only while the screen is
 * composed. PPPoEScreenContent draws the lists and writes the chosen item into a state holder.
 * This composable then shows one dialog per non-null holder, and each confirm calls one view model
 * method and clears its holder. Package actions go through PackageDialog, which loads the secret's
 * scheduler and fills a SecretForm from its payload, and every dialog uses the shared FormDialog
 * overlay.
 */
package com.cms.nettik

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.LocalDate

/**
 * PPP: secrets, profiles and sessions (PPPoEScreenContent), and the dialogs that its state opens, each
 * handing its form to the view model. It connects and loads the secrets when it opens.
 */
@Composable
fun PPPoEScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    val scope = rememberCoroutineScope()
    // The 1-based page of the list, shared with PPPoEScreenContent and with connectAndLoadPppoe.
    val page = remember { mutableIntStateOf(1) }
    val showAddSec = remember { mutableStateOf(false) }
    val showAddProf = remember { mutableStateOf(false) }
    val secrets = viewModel.pppoeUsers.collectAsState()
    val active = viewModel.activeUsers.collectAsState()
    val profiles = viewModel.pppoeProfiles.collectAsState()
    val selectedSecret = remember { mutableStateOf<PPPoEUser?>(null) }
    val editingSec = remember { mutableStateOf<PPPoEUser?>(null) }
    val secToDelete = remember { mutableStateOf<PPPoEUser?>(null) }
    val editingProf = remember { mutableStateOf<MikroTikProfile?>(null) }
    val profToDelete = remember { mutableStateOf<MikroTikProfile?>(null) }
    val selectedActive = remember { mutableStateOf<ActiveUser?>(null) }
    val activeToRemove = remember { mutableStateOf<ActiveUser?>(null) }
    // The chosen package action string paired with its secret; PackageDialog branches on the
    // string.
    val packageAction = remember { mutableStateOf<Pair<String, PPPoEUser>?>(null) }
    // Rebuilt on every composition from the collected profiles; it feeds the pickers and the
    // first-profile defaults of the add form.
    val profileNames = profiles.value.map { it.name }

    // Runs once while the screen stays composed, and the profile fetch starts only after
    // connectAndLoadPppoe returns.
    LaunchedEffect(Unit) {
        connectAndLoadPppoe(viewModel, page)
        viewModel.fetchProfiles()
    }
    // Polling is tied to the screen's lifetime: it starts on entry and stops on dispose, including
    // when the back button pops this screen.
    DisposableEffect(Unit) {
        viewModel.enablePppPolling()
        onDispose { viewModel.disablePppPolling() }
    }

    Column(Modifier.fillMaxSize()) {
        Row {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali") }
            Text(Screen.PPPoE.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
        }
        // The error stays up until errorMessage is set to null, as the add dialogs do before they
        // submit.
        viewModel.errorMessage?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp))
        }
        Box(Modifier.weight(1f)) {
            // Uses ten rows per page. The search text and tab index (0, the secrets tab) are
            // remembered here, and the new instance is called at once with zero padding.
            PPPoEScreenContent(
                viewModel, 10, scope, navController, remember { mutableStateOf("") }, page, remember { mutableIntStateOf(0) },
                showAddSec, showAddProf, secrets, active, profiles, selectedSecret, editingSec, secToDelete,
                editingProf, profToDelete, selectedActive, activeToRemove
            )(PaddingValues(0.dp))
        }
    }

    if (showAddSec.value) {
        // Remembered only while the dialog is shown, so each opening starts from a fresh form.
        // Both the main and FUP profile default to the first profile, or to blank when none are
        // loaded.
        val f = remember { SecretForm(profileNames.firstOrNull() ?: "", profileNames.firstOrNull() ?: "") }
        FormDialog("Tambah Secret", { showAddSec.value = false }, "Simpan", {
            // Clearing the old error first means any message shown afterwards belongs to this add.
            viewModel.errorMessage = null
            viewModel.addPppSecret(f.name.value, f.password.value, f.profile.value, f.fup.value, f.local.value, f.remote.value,
                f.validity.value, f.grace.value, f.start.value, f.price.value)
            showAddSec.value = false
        }) {
            Field("Nama", f.name); Field("Password", f.password)
            f.PackageFields(profileNames)
            Field("Local Address", f.local); Field("Remote Address", f.remote)
        }
    }
    // Online status comes from the active list: a session counts only when its service is PPPoE
    // and its user equals the secret name.
    selectedSecret.value?.let { s ->
        val session = active.value.firstOrNull { it.service == "PPPoE" && it.user == s.name }
        FormDialog(s.name, { selectedSecret.value = null }, "Tutup", { selectedSecret.value = null }) {
            Text("Profile: ${s.profile}")
            Text("Remote: ${s.remoteAddress.ifBlank { "-" }}")
            Text("Comment: ${s.comment.ifBlank { "-" }}")
            Text(if (s.disabled) "Status: nonaktif" else "Status: aktif")
            Text(if (session != null) "Online: ${session.address} (${session.uptime})" else "Offline")
            // Each action closes this detail dialog in the same click that opens the next step, so
            // the two never show together.
            TextButton(onClick = { LaunchPasswordFetch(scope, viewModel, s, editingSec)(); selectedSecret.value = null }) { Text("Edit") }
            TextButton(onClick = { ToggleSecretDisabled(viewModel, s)(); selectedSecret.value = null }) { Text(if (s.disabled) "Aktifkan" else "Nonaktifkan") }
            // These action strings must match PackageDialog's checks; any string other than extend
            // or price is handled as convert.
            TextButton(onClick = { packageAction.value = "extend" to s; selectedSecret.value = null }) { Text("Perpanjang") }
            TextButton(onClick = { packageAction.value = "price" to s; selectedSecret.value = null }) { Text("Ubah Harga") }
            TextButton(onClick = { packageAction.value = "convert" to s; selectedSecret.value = null }) { Text("Konversi") }
            TextButton(onClick = { secToDelete.value = s; selectedSecret.value = null }) { Text("Hapus") }
        }
    }
    // The fields are remembered against the secret, so editing a different secret reseeds them
    // from its values.
    editingSec.value?.let { s ->
        val name = remember(s) { mutableStateOf(s.name) }
        val password = remember(s) { mutableStateOf(s.password) }
        val profile = remember(s) { mutableStateOf(s.profile) }
        val comment = remember(s) { mutableStateOf(s.comment) }
        FormDialog("Edit Secret", { editingSec.value = null }, "Simpan", {
            viewModel.editPPPoESecret(s.id, name.value, password.value, profile.value, comment.value)
            editingSec.value = null
        }) {
            Field("Nama", name); Field("Password", password); ProfilePicker(profile, profileNames); Field("Comment", comment)
        }
    }
    secToDelete.value?.let { s ->
        FormDialog("Hapus ${s.name}?", { secToDelete.value = null }, "Hapus", { viewModel.deletePPPoESecret(s.id); secToDelete.value = null }) {
            Text("Secret dan scheduler-nya dihapus dari router.")
        }
    }
    // The pair is destructured into action and secret, and PackageDialog's close clears the
    // holder.
    packageAction.value?.let { (action, s) ->
        PackageDialog(viewModel, action, s, active.value, profileNames) { packageAction.value = null }
    }
    // One dialog serves add and edit, and a null editingProf means add. remember(p) reseeds the
    // fields when the edited profile changes.
    if (showAddProf.value || editingProf.value != null) {
        val p = editingProf.value
        val name = remember(p) { mutableStateOf(p?.name ?: "") }
        val rateLimit = remember(p) { mutableStateOf(p?.rateLimit ?: "") }
        val local = remember(p) { mutableStateOf(p?.localAddress ?: "") }
        val remote = remember(p) { mutableStateOf(p?.remoteAddress ?: "") }
        // Closing clears both flags, whichever one opened the dialog.
        val close = { showAddProf.value = false; editingProf.value = null }
        FormDialog(if (p == null) "Tambah Profile" else "Edit Profile", close, "Simpan", {
            viewModel.errorMessage = null
            // The third argument is blank in both calls, and both pass the PPPoE profile type.
            if (p == null) viewModel.addProfile(name.value, rateLimit.value, "", local.value, remote.value, type = ProfileType.PPPOE)
            else viewModel.editProfile(p.id, name.value, rateLimit.value, "", local.value, remote.value, type = ProfileType.PPPOE)
            close()
        }) {
            Field("Nama", name); Field("Rate Limit", rateLimit); Field("Local Address", local); Field("Remote Address", remote)
        }
    }
    profToDelete.value?.let { p ->
        FormDialog("Hapus profile ${p.name}?", { profToDelete.value = null }, "Hapus", { viewModel.deleteProfile(p.id, ProfileType.PPPOE); profToDelete.value = null }) {
            Text("Profile dihapus dari router.")
        }
    }
    selectedActive.value?.let { a ->
        FormDialog(a.user, { selectedActive.value = null }, "Tutup", { selectedActive.value = null }) {
            Text("Address: ${a.address}"); Text("Uptime: ${a.uptime}"); Text("Service: ${a.service}")
            // The session and the removal holder go to SetActiveToRemove, and this dialog closes.
            TextButton(onClick = { SetActiveToRemove(a, activeToRemove)(); selectedActive.value = null }) { Text("Putuskan") }
        }
    }
    activeToRemove.value?.let { a ->
        FormDialog("Putuskan ${a.user}?", { activeToRemove.value = null }, "Putuskan", { viewModel.removeActiveSession(a.id, a.service); activeToRemove.value = null }) {
            Text("Sesi ${a.address} diputus.")
        }
    }
}

/** Extend, change the price of, or convert (give a scheduler to) one secret. */
@Composable
private fun PackageDialog(viewModel: MikroTikViewModel, action: String, s: PPPoEUser, active: List<ActiveUser>, profileNames: List<String>, close: () -> Unit) {
    // The scheduler holder has no key; the effect below refills it when the secret changes.
    val sched = remember { mutableStateOf<PppUtils.SchedulerInfo?>(null) }
    val loaded = remember { mutableStateOf(false) }
    // loaded turns true even when no scheduler is found, which lets ready tell a missing scheduler
    // apart from one still loading.
    LaunchedEffect(s) { sched.value = viewModel.getSchedulerForName(s.name); loaded.value = true }
    // Extending or repricing needs the secret's scheduler; converting makes one.
    val ready = loaded.value && (sched.value != null || action == "convert")
    // Without a scheduler, convert starts from defaults: the secret's profile as both main and FUP
    // profile, 1d grace, 30d validity and today's date. Extend and price never reach their calls
    // on these defaults, because ready requires a scheduler for them.
    val p = sched.value?.payload ?: PppUtils.SchedulerPayload(mainProfile = s.profile, fupProfile = s.profile, grace = "1d", validity = "30d", startDate = LocalDate.now().toString())
    // Keyed on the scheduler, so the form is rebuilt with the payload's values when the lookup
    // returns after the defaults were shown.
    val f = remember(sched.value) { SecretForm(p.mainProfile, p.fupProfile).also { it.grace.value = p.grace; it.validity.value = p.validity; it.start.value = p.startDate; it.price.value = p.price } }
    // The id of the secret's online PPPoE session, or null when it is offline.
    val activeId = active.firstOrNull { it.service == "PPPoE" && it.user == s.name }?.id
    // Blank only when there is no scheduler, a case that only convert reaches; convert passes the
    // nullable id instead.
    val schId = sched.value?.id ?: ""
    // For example, action price on secret user1 gives the title Ubah Harga user1.
    val title = when (action) { "extend" -> "Perpanjang"; "price" -> "Ubah Harga"; else -> "Konversi" } + " ${s.name}"
    FormDialog(title, close, "Simpan", {
        // When not ready, Simpan only closes. Extend takes validity and price from the form and
        // the rest from the payload, price takes only the price, and convert takes every package
        // field from the form.
        if (ready) when (action) {
            "extend" -> viewModel.extendPppSecret(s.id, s.name, schId, p.endDate, "", p.mainProfile, p.fupProfile, f.validity.value, p.grace, activeId, f.price.value)
            "price" -> viewModel.changePricePppSecret(s.name, schId, p.startDate, p.endDate, p.mainProfile, p.fupProfile, p.validity, p.grace, f.price.value)
            else -> viewModel.convertPppSecret(s.name, s.id, activeId, sched.value?.id, f.profile.value, f.fup.value, f.validity.value, f.grace.value, f.start.value, f.price.value)
        }
        close()
    }) {
        // Before the lookup ends this shows the loading text, and after it the missing-scheduler
        // hint.
        if (!ready) Text(if (loaded.value) "Secret ini belum punya scheduler: gunakan Konversi." else "Memuat scheduler...")
        else when (action) {
            "extend" -> { Text("Berakhir: ${p.endDate.ifBlank { "-" }}"); Field("Masa Aktif", f.validity); Field("Harga", f.price) }
            "price" -> Field("Harga", f.price)
            else -> f.PackageFields(profileNames)
        }
    }
}

/** The fields of a secret and of its package (profiles, period, price), as the scheduler payload holds them. */
private class SecretForm(profile: String, fup: String) {
    val name = mutableStateOf("")
    val password = mutableStateOf("")
    val profile = mutableStateOf(profile)
    val fup = mutableStateOf(fup)
    val local = mutableStateOf("")
    val remote = mutableStateOf("")
    /**
     * These defaults match the fallback payload in PackageDialog.
     */
    val validity = mutableStateOf("30d")
    val grace = mutableStateOf("1d")
    val start = mutableStateOf(LocalDate.now().toString())
    val price = mutableStateOf("")

    /**
     * Drawn by the add dialog and by convert; both pickers list the same profile names.
     */
    @Composable
    fun PackageFields(profileNames: List<String>) {
        ProfilePicker(profile, profileNames)
        Text("Profile FUP", style = MaterialTheme.typography.labelSmall)
        ProfilePicker(fup, profileNames)
        Field("Masa Aktif", validity); Field("Grace", grace); Field("Tanggal Mulai", start); Field("Harga", price)
    }
}

@Composable
private fun ProfilePicker(selected: MutableState<String>, profileNames: List<String>) {
    // Each picker keeps its own open state, so the two pickers on one form open separately.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        with(ProfileDropdownContent(selected, expanded, profileNames)) { Content() }
    }
}

/** One menu item per profile; picking one selects it and closes the menu. */
@Composable
fun profileMenuItems(profiles: List<String>, selected: MutableState<String>, expanded: MutableState<Boolean>) {
    profiles.forEach { name ->
        DropdownMenuItem(text = { Text(name) }, onClick = { selected.value = name; expanded.value = false })
    }
}

/** Page numbers with previous, next and reload. */
@Composable
fun RowScope.PaginationFooter(totalPages: Int, page: Int, onRefresh: () -> Unit, onPage: (Int) -> Unit) {
    // Previous is enabled only above page 1, and next only below totalPages.
    IconButton(onClick = { onPage(page - 1) }, enabled = page > 1) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "Sebelumnya") }
    Text("$page / $totalPages")
    IconButton(onClick = { onPage(page + 1) }, enabled = page < totalPages) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "Berikutnya") }
    IconButton(onClick = onRefresh) { Icon(Icons.Rounded.Refresh, contentDescription = "Muat ulang") }
}

@Composable
internal fun Field(label: String, state: MutableState<String>) {
    // Every keystroke is written straight into the holder, so a dialog reads the current text when
    // it confirms.
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true,
        modifier = Modifier.fillMaxWidth(), textStyle = inputTextStyle(true), colors = outlinedColorsForField(true))
}

/**
 * A dialog around a form, drawn over the screen it belongs to: [confirm] runs on the confirm
 * button (none when [confirmText] is empty), [dismiss] on cancel, back or a tap outside the card.
 */
@Composable
internal fun FormDialog(title: String, dismiss: () -> Unit, confirmText: String, confirm: () -> Unit, content: @Composable () -> Unit) {
    // The back button dismisses the dialog for as long as it is composed, instead of leaving the
    // screen.
    BackHandler(onBack = dismiss)
    // One shared interaction source with no indication, so neither the scrim nor the card shows a
    // ripple.
    val noRipple = remember { MutableInteractionSource() }
    // A 40 percent black scrim covers the screen and dismisses on tap.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(noRipple, null, onClick = dismiss), contentAlignment = Alignment.Center) {
        // The card's empty click handler takes taps on the card itself, so they do not reach the
        // scrim and close the dialog.
        Card(Modifier.padding(24.dp).clickable(noRipple, null) {}) {
            // Long forms scroll inside the card.
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                content()
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = dismiss) { Text("Batal") }
                    if (confirmText.isNotEmpty()) TextButton(onClick = confirm) { Text(confirmText) }
                }
            }
        }
    }
}

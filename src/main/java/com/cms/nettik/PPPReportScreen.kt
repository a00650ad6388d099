/*
 * Shows one month's PPP payment report and the dialogs that act on it. The chosen month lives in
 * ym, and the report for its ISO year-month text is reloaded whenever the month or the secrets
 * list changes. Rows and header buttons only fill state holders: the payment to revert, the
 * customer whose history to show, and the price and customer to mark paid. Each non-null holder
 * then draws its dialog over the screen. Dialog actions call the view model and may post a short
 * notice under the header.
 */
package com.cms.nettik

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cms.nettik.db.PppPaymentSummary
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.time.YearMonth
import java.util.Locale

/**
 * The PPP payment report of one month: who has paid and who has not, with the totals, and the
 * dialogs to mark a payment, revert it, see a customer's history, keep their phone number and send
 * their invoice.
 */
@Composable
fun PPPReportScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    val ym = remember { mutableStateOf(YearMonth.now()) }
    // Formats amounts in the Indonesian style, with dots between thousands, so a total of 150000.0
    // reads as Rp 150.000.
    val fmt = remember { NumberFormat.getNumberInstance(Locale("in", "ID")) }
    val showConfirmRevert = remember { mutableStateOf<PppPaymentSummary?>(null) }
    val showHistoryFor = remember { mutableStateOf<PPPoEUser?>(null) }
    // A price handed over together with showConfirmMarkPaid; it is read only when the mark-paid
    // dialog opens, to seed its amount field.
    val pendingMarkPrice = remember { mutableStateOf<Double?>(null) }
    val showConfirmMarkPaid = remember { mutableStateOf<PPPoEUser?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val secrets = viewModel.pppoeUsers.collectAsState()
    // Keyed on both the month and the secrets list, so a new month or newly arrived secrets reload
    // the report.
    LaunchedEffect(ym.value, secrets.value) {
        // When the fetch fills the list, the changed key restarts this effect, which then skips
        // the fetch and loads the report again with the secrets in place.
        if (secrets.value.isEmpty() && viewModel.isConnected) viewModel.fetchPPPoEUsers()
        viewModel.loadPppReport(ym.value.toString())
    }
    // Each new notice restarts this effect and passes the holder to clearPppNotice; posting the
    // same text again does not restart it, and null does nothing.
    LaunchedEffect(notice.value) { if (notice.value != null) clearPppNotice(notice) }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PPPReportBackButton(navController).Content()
            // The title takes the width left over, which pushes the month buttons to the right
            // end; any month written to the shared ym rekeys the load effect above.
            Box(Modifier.weight(1f)) { PPPReportMonthTitle(ym).Content() }
            with(PPPReportMonthButtons(ym)) { Content() }
        }
        notice.value?.let { Text(it, color = CyanAccent, modifier = Modifier.padding(horizontal = 12.dp)) }
        // The search text and page holders are remembered inline and last as long as this screen;
        // the four dialog holders go down so that rows can open the dialogs drawn below.
        PPPReportScreenContent(
            PaddingValues(0.dp), viewModel, isSystemInDarkTheme(), fmt, viewModel.pppReportPriceMap.collectAsState(),
            remember { mutableStateOf("") }, remember { mutableStateOf(1) }, viewModel.pppReportPaidTotal.collectAsState(),
            viewModel.pppReportUnpaidTotal.collectAsState(), viewModel.pppReportPaid.collectAsState(), viewModel.pppReportUnpaid.collectAsState(),
            showConfirmRevert, showHistoryFor, pendingMarkPrice, showConfirmMarkPaid
        )
    }

    // The dialogs come after the column so they draw over it. The amount is remembered per user
    // and seeded from the pending price cut to a whole number, so 150000.0 becomes 150000 and a
    // missing price becomes 0.
    showConfirmMarkPaid.value?.let { user ->
        val amount = remember(user) { mutableStateOf((pendingMarkPrice.value ?: 0.0).toLong().toString()) }
        FormDialog("Tandai lunas: ${user.name}", { showConfirmMarkPaid.value = null }, "Simpan", {
            // Text that does not parse as a number is saved as 0.0, and the month is the one shown
            // when Simpan is tapped.
            viewModel.markPppPayment(user.id, user.name, amount.value.toDoubleOrNull() ?: 0.0, true, ym.value.toString())
            // The notice is set right after the call, without waiting for any result from it.
            notice.value = "${user.name} lunas"
            showConfirmMarkPaid.value = null
        }) { Field("Jumlah", amount) }
    }
    showConfirmRevert.value?.let { paid ->
        FormDialog("Batalkan pembayaran ${paid.secretName}?", { showConfirmRevert.value = null }, "Batalkan", {
            // Passes false as the paid flag for this secret id in the shown month; the summary's
            // total appears only in the dialog text.
            viewModel.setPppPaymentPaid(paid.secretId, ym.value.toString(), false)
            showConfirmRevert.value = null
        }) { Text("Rp ${fmt.format(paid.total)} kembali menjadi belum lunas.") }
    }
    // The history dialog gets the notice holder so its messages show under this screen's header,
    // and closing it clears showHistoryFor.
    showHistoryFor.value?.let { user -> PppHistoryDialog(viewModel, user, notice) { showHistoryFor.value = null } }
}

/** One customer's payments, phone number and invoice. */
@Composable
private fun PppHistoryDialog(viewModel: MikroTikViewModel, user: PPPoEUser, notice: MutableState<String?>, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val payments = remember { mutableStateOf<List<com.cms.nettik.db.PppPaymentEntity>>(emptyList()) }
    val phone = remember { mutableStateOf("") }
    val sched = remember { mutableStateOf<PppUtils.SchedulerInfo?>(null) }
    val showInvoicePeriodDialog = remember { mutableStateOf(false) }
    val pStart = remember { mutableStateOf("") }
    val pEnd = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    // Loads in one coroutine, in order: payments, phone (null becomes blank), scheduler, and then
    // the invoice period copied from the scheduler payload, which is blank when there is no
    // scheduler.
    LaunchedEffect(user) {
        payments.value = viewModel.getPppPaymentsForSecret(user.id)
        phone.value = viewModel.getPppSecretPhone(user.id) ?: ""
        sched.value = viewModel.getSchedulerForName(user.name)
        pStart.value = sched.value?.payload?.startDate ?: ""
        pEnd.value = sched.value?.payload?.endDate ?: ""
        // Set last, so the Invoice button only appears once the scheduler lookup has finished,
        // whether it found one or not.
        loaded.value = true
    }
    // While the period dialog is open it replaces the history dialog. Its empty confirm text
    // leaves only Batal, and dismissing it returns to the history.
    if (showInvoicePeriodDialog.value) {
        FormDialog("Invoice ${user.name}", { showInvoicePeriodDialog.value = false }, "", {}) {
            Field("Mulai", pStart); Field("Sampai", pEnd)
            PppInvoiceButton(scope, ctx, user, showInvoicePeriodDialog, sched, pStart, pEnd, notice)
            PppInvoicePeriodCloseButton(showInvoicePeriodDialog)
        }
        // Returning here keeps the two dialogs from being composed together, so back presses and
        // outside taps reach only the period dialog.
        return
    }
    FormDialog("Riwayat ${user.name}", close, "Tutup", close) {
        if (payments.value.isEmpty()) Text("Belum ada pembayaran.")
        // Amounts are cut to whole rupiah, and an entry whose paid flag is false is listed as
        // batal.
        payments.value.forEach { Text("${it.yearMonth}: Rp ${it.amount.toLong()} ${if (it.paid) "lunas" else "batal"}") }
        Field("No. HP", phone)
        // The save runs in the dialog's scope, and the notice follows it in the same coroutine.
        TextButton(onClick = { scope.launch { viewModel.savePppSecretPhone(phone.value, user.id); notice.value = "No. HP disimpan" } }) { Text("Simpan No. HP") }
        // The invoice needs the customer's scheduler (package, period, price), so it waits for it.
        if (loaded.value) TextButton(onClick = { showInvoicePeriodDialog.value = true }) { Text("Invoice") }
    }
}

/** A paid customer: the month's paid total, tapped to revert. */
@Composable
fun PPPReportPaidItem(summary: PppPaymentSummary, isDark: Boolean, fmt: NumberFormat, showConfirmRevert: MutableState<PppPaymentSummary?>) {
    // Tapping the card only records the summary; the revert itself waits for the confirm dialog.
    // The green container is darker in dark theme.
    Card(
        Modifier.fillMaxWidth().clickable { showConfirmRevert.value = summary },
        colors = CardDefaults.cardColors(containerColor = if (isDark) Color(0xFF064E3B) else Color(0xFFECFDF5))
    ) {
        Row(Modifier.padding(12.dp)) {
            Text(summary.secretName, modifier = Modifier.weight(1f))
            Text("Rp ${fmt.format(summary.total)}", color = Green)
        }
    }
}

/** An unpaid customer: the card around PppReportRow. */
@Composable
fun PPPReportUnpaidItem(
    user: PPPoEUser, isDark: Boolean, priceMap: State<Map<String, Double>>, viewModel: MikroTikViewModel, fmt: NumberFormat,
    showHistoryFor: MutableState<PPPoEUser?>, pendingMarkPrice: MutableState<Double?>, showConfirmMarkPaid: MutableState<PPPoEUser?>
) {
    Card(Modifier.fillMaxWidth()) {
        // All holders go straight through to PppReportRow; this card only adds the container.
        with(PppReportRow(user, priceMap, viewModel, showHistoryFor, isDark, fmt, pendingMarkPrice, showConfirmMarkPaid)) { invoke() }
    }
}

@Composable
fun pppReportBackIcon() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali")

@Composable
fun pppReportPreviousIcon() = Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "Bulan sebelumnya", tint = MaterialTheme.colorScheme.primary)

@Composable
fun pppReportNextIcon() = Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "Bulan berikutnya", tint = MaterialTheme.colorScheme.primary)

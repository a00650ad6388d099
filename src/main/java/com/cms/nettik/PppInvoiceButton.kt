/*
 * Renders a button that closes the invoice period dialog, then builds an invoice PDF on the IO
 * dispatcher from the user, scheduler info and chosen period, and shares it. The notice state
 * shows success or the exception message and is cleared two seconds later.
 */
package com.cms.nettik

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun PppInvoiceButton(
    scope: CoroutineScope,
    ctx: Context,
    user: PPPoEUser,
    showInvoicePeriodDialog: MutableState<Boolean>,
    sched: MutableState<PppUtils.SchedulerInfo?>,
    pStart: MutableState<String>,
    pEnd: MutableState<String>,
    notice: MutableState<String?>
) {
    Button(onClick = {
        showInvoicePeriodDialog.value = false
        scope.launch {
            try {
                // The state values are read when this block runs, after the dialog has closed.
                val pdf =
                    withContext(Dispatchers.IO) { buildInvoicePdf(ctx, user, sched.value, pStart.value, pEnd.value) }
                InvoiceUtils.sharePdf(ctx, pdf, "Invoice ${user.name}", "Invoice untuk ${user.name}")
                notice.value = "Invoice dikirim"
            } catch (e: Exception) {
                notice.value = "Gagal membuat/kirim invoice: ${e.message}"
            }
            // Reached after success and after a caught failure, so either message is cleared.
            delay(2000)
            notice.value = null
        }
    }) { Text("Buat PDF dan Kirim") }
}

/*
 * Tests the PPP payment report against a RouterOsStandIn that holds two PPPoE secrets, andi and
 * budi. Each has a scheduler whose on-event text PppUtils builds for a 30-day period from the
 * first of the current month, priced at 150000 and 200000. openReport connects, opens Laporan PPP
 * and waits until both customers are unpaid. The tests then mark or revert payments through the
 * screen or the view model, and read the results back from the view model, from a second
 * MikroTikViewModel or from the generated PDF.
 */
package com.cms.nettik

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RouterOsStandIn
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/** The PPP payment report against the RouterOS stand-in's secrets and schedulers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class PppReportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }
    /**
     * YearMonth text for the current month, which is the period key that markPppPayment takes.
     */
    private val month = YearMonth.now().toString()
    private val router = RouterOsStandIn(port = 0, password = "rahasia").apply {
        for ((name, price) in listOf("andi" to "150000", "budi" to "200000")) {
            add("/ppp/secret", mapOf("name" to name, "password" to "pw", "profile" to "paket10", "service" to "pppoe"))
            // The start is the first of the current month, so each period begins in the month the
            // report opens on.
            val start = LocalDate.now().withDayOfMonth(1).toString()
            val end = PppUtils.computeEndDate(start, "30d")
            add("/system/scheduler", mapOf("name" to name, "on-event" to PppUtils.buildSchedulerOnevent("paket10", "isolir", "1d", "30d", start, end, name, price)))
        }
    }

    @After fun stop() = router.close()

    private fun openReport() {
        rule.openDashboardOn(router)
        rule.onNodeWithText("Laporan PPP").performClick()
        rule.await { rule.viewModel().pppReportUnpaid.value.size == 2 }
    }

    private fun andiId() = router.rows("/ppp/secret").single { it["name"] == "andi" }[".id"]!!

    @Test fun showsUnpaidCustomersAndTotalsOfThePickedMonth() {
        openReport()
        // 150000 + 200000 = 350000, shown with dots as thousands separators.
        rule.onNodeWithText("Total Belum Lunas: 350.000").assertExists()
        rule.onNodeWithText("budi").assertExists()
        // Both periods begin this month, so the month before is expected to have no unpaid
        // customers.
        rule.onNodeWithContentDescription("Bulan sebelumnya").performClick()
        rule.await { rule.viewModel().pppReportUnpaid.value.isEmpty() }
        rule.onNodeWithText("Total Belum Lunas: 0").assertExists()
    }

    @Test fun markingPaidMovesTheCustomerAndSurvivesARestart() {
        openReport()
        // The first toggle belongs to andi, the only customer the next await accepts as paid.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Jumlah").assertExists()
        rule.onNodeWithText("Simpan").performClick()
        rule.await { rule.viewModel().pppReportPaid.value.map { it.secretName } == listOf("andi") }
        rule.waitForText("Total Belum Lunas: 200.000")
        val restarted = MikroTikViewModel(rule.activity.application)
        // A second view model reads the payment back from storage: one record of exactly 150000.0.
        assertEquals(150000.0, runBlocking { restarted.getPppPaymentsForSecret(andiId()) }.single().amount, 0.0)
    }

    @Test fun revertingAPaymentMakesTheCustomerUnpaidAgain() {
        openReport()
        rule.viewModel().markPppPayment(andiId(), "andi", 150000.0, true, month)
        rule.await { rule.viewModel().pppReportPaid.value.isNotEmpty() }
        rule.onNodeWithText("Lunas (1)").performClick()
        rule.onNodeWithText("andi").performClick()
        rule.onNodeWithText("Batalkan").performClick()
        rule.await { rule.viewModel().pppReportPaid.value.isEmpty() && rule.viewModel().pppReportUnpaid.value.size == 2 }
    }

    @Test fun showsHistoryAndSavesThePhoneNumber() {
        // This is a payment for an unknown secret, x; openReport still waits for two unpaid
        // customers, so the payment must not count for andi or budi.
        rule.viewModel().markPppPayment("x", "x", 1.0, true, month)
        openReport()
        rule.viewModel().markPppPayment(andiId(), "andi", 150000.0, true, YearMonth.now().minusMonths(1).toString())
        rule.onNodeWithText("andi").performClick()
        // History lines take the form month: Rp amount lunas, with the amount not grouped.
        rule.waitForText("${YearMonth.now().minusMonths(1)}: Rp 150000 lunas")
        rule.onNodeWithText("No. HP").performTextReplacement("0812-3456-789")
        rule.onNodeWithText("Simpan No. HP").performClick()
        // The number is stored as digits with the leading 0 replaced by 62: 0812-3456-789 becomes
        // 08123456789, then 628123456789.
        rule.await { runBlocking { rule.viewModel().getPppSecretPhone(andiId()) } == "628123456789" }
    }

    @Test fun makesAPdfInvoiceAndSharesIt() {
        runBlocking { rule.viewModel().saveIspName("Net Desa") }
        openReport()
        rule.onNodeWithText("andi").performClick()
        rule.waitForText("Invoice")
        rule.onNodeWithText("Invoice").performClick()
        rule.onNodeWithText("Buat PDF dan Kirim").performClick()
        rule.waitForText("Invoice dikirim")
        // The share goes out as an ACTION_CHOOSER intent, which Robolectric records as the next
        // started activity.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val pdf = File(rule.activity.cacheDir, "invoices/invoice-andi.pdf")
        val text = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }
        // Passing the text as the message shows the whole extracted PDF text when a phrase is
        // missing.
        assertTrue(text, "Net Desa" in text && "Pelanggan: andi" in text && "Rp 150.000" in text)
    }
}

package com.cms.nettik

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RouterOsStandIn
import java.time.LocalDate

/** The PPP screen's jobs, each changing the RouterOS stand-in's tables. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class PppScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }
    private val router = RouterOsStandIn(port = 0, password = "rahasia").apply {
        add("/ppp/profile", mapOf("name" to "paket10"))
        add("/ppp/profile", mapOf("name" to "isolir"))
    }

    @After fun stop() = router.close()

    /**
     * Inserts an enabled PPPoE secret on paket10; disabled holds false here, while the app's
     * disable action writes yes.
     */
    private fun secret(name: String, password: String = "pw") =
        router.add("/ppp/secret", mapOf("name" to name, "password" to password, "profile" to "paket10", "service" to "pppoe", "disabled" to "false"))

    /**
     * Builds a scheduler whose start-date and both dates in its on-event text equal end as
     * computeEndDate renders it with 0d added, so the screen's Berakhir line can be compared with
     * that text.
     */
    private fun schedule(name: String, end: LocalDate, price: String) {
        val e = PppUtils.computeEndDate(end.toString(), "0d")
        router.add("/system/scheduler", mapOf("name" to name, "start-date" to e, "interval" to "30d",
            "on-event" to PppUtils.buildSchedulerOnevent("paket10", "isolir", "1d", "30d", e, e, name, price)))
    }

    private fun openPpp() {
        rule.openDashboardOn(router)
        rule.onNodeWithText("PPP").performClick()
        rule.await { rule.viewModel().pppoeProfiles.value.size == 2 && rule.viewModel().isConnected }
    }

    private fun row(name: String) = router.rows("/ppp/secret").single { it["name"] == name }

    @Test fun listsAndSearchesSecrets() {
        secret("andi"); secret("budi")
        openPpp()
        rule.waitForText("budi")
        // The text "an" matches andi but not budi, so the search must narrow the list.
        rule.onNodeWithText("username / profile / IP…").performTextReplacement("an")
        rule.onNodeWithText("andi").assertExists()
        rule.onNodeWithText("budi").assertDoesNotExist()
    }

    @Test fun addsASecretWithItsExpiryScheduler() {
        openPpp()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Nama").performTextReplacement("citra")
        rule.onNodeWithText("Password").performTextReplacement("rahasia1")
        rule.onNodeWithText("Harga").performTextReplacement("150000")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForText("citra")
        // No profile was picked in the form, so the new secret is expected to default to paket10.
        assertEquals("paket10", row("citra")["profile"])
        val sched = router.rows("/system/scheduler").single { it["name"] == "citra" }
        // The package ends today plus 30 days; the scheduler stores that date formatted in
        // start-date and unformatted in the on-event text.
        val end = PppUtils.computeEndDate(LocalDate.now().toString(), "30d")
        assertEquals(PppUtils.formatSchedulerStartDate(end), sched["start-date"])
        assertEquals(end, PppUtils.parseSchedulerOnevent(sched["on-event"]!!)!!.endDate)
        assertEquals("150000", PppUtils.parseSchedulerOnevent(sched["on-event"]!!)!!.price)
    }

    @Test fun refusesAnEmptyOrTakenName() {
        secret("andi")
        openPpp()
        for (name in listOf("", "andi")) {
            rule.onNodeWithContentDescription("Add").performClick()
            rule.onNodeWithText("Nama").performTextReplacement(name)
            rule.onNodeWithText("Simpan").performClick()
            // An empty name and a name already taken must each show an error instead of adding a
            // secret.
            rule.waitForText(if (name == "") "name must not be empty" else "already have such name")
        }
        // Neither refused add may leave a scheduler behind.
        assertTrue(router.rows("/system/scheduler").isEmpty())
    }

    @Test fun editsASecretKeepingItsPassword() {
        secret("andi", password = "lama")
        openPpp()
        rule.waitForText("andi")
        rule.onNodeWithContentDescription("Edit").performClick()
        // The edit form is expected to show the stored password, and saving must keep it
        // unchanged.
        rule.waitForText("lama")
        rule.onNodeWithText("Comment").performTextReplacement("lantai 2")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { row("andi")["comment"] == "lantai 2" }
        assertEquals("lama", row("andi")["password"])
    }

    @Test fun disablesASecret() {
        secret("andi")
        openPpp()
        rule.onNodeWithText("andi").performClick()
        rule.onNodeWithText("Nonaktifkan").performClick()
        rule.await { row("andi")["disabled"] == "yes" }
    }

    @Test fun deletesASecretAndItsScheduler() {
        // There are eleven secrets, and a01 to a10 sort before andi, so andi is expected alone on
        // the second page, and its Delete button is the only one there.
        for (i in 1..10) secret("a%02d".format(i))
        secret("andi"); schedule("andi", LocalDate.now().plusDays(5), "100000")
        openPpp()
        rule.waitForText("a01")
        rule.onNodeWithContentDescription("Berikutnya").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Hapus").performClick()
        // Deleting the secret also removes the scheduler of the same name.
        rule.await { router.rows("/ppp/secret").size == 10 && router.rows("/system/scheduler").isEmpty() }
        // The emptied last page gives way to the one before it.
        rule.waitForText("a10")
    }

    @Test fun aLostConnectionShowsAnErrorInsteadOfAdding() {
        openPpp()
        router.close()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Nama").performTextReplacement("citra")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { rule.viewModel().errorMessage != null }
    }

    @Test fun extendsAndChangesThePriceOfASecretsPackage() {
        val end = LocalDate.now().plusDays(5)
        secret("andi"); schedule("andi", end, "100000")
        openPpp()
        rule.onNodeWithText("andi").performClick()
        rule.onNodeWithText("Perpanjang").performClick()
        rule.waitForText("Berakhir: ${PppUtils.computeEndDate(end.toString(), "0d")}")
        rule.onNodeWithText("Simpan").performClick()
        // Saving adds one 30-day period to the old end, and the new end then shows in the
        // scheduler's start-date.
        val newEnd = PppUtils.computeEndDate(end.toString(), "30d")
        rule.await { router.rows("/system/scheduler").single()["start-date"] == PppUtils.formatSchedulerStartDate(newEnd) }
        rule.onNodeWithText("andi").performClick()
        rule.onNodeWithText("Ubah Harga").performClick()
        // The price form is expected to show the current price, 100000, before the test replaces
        // it.
        rule.waitForText("100000")
        rule.onNodeWithText("Harga").performTextReplacement("175000")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { PppUtils.parseSchedulerOnevent(router.rows("/system/scheduler").single()["on-event"]!!)?.price == "175000" }
    }

    @Test fun convertsASecretWithoutSchedulerIntoAMonitoredOne() {
        secret("budi")
        openPpp()
        rule.onNodeWithText("budi").performClick()
        // Konversi applies to a secret with no scheduler and creates one named after it, holding
        // the price typed here.
        rule.onNodeWithText("Konversi").performClick()
        rule.waitForText("Tanggal Mulai")
        rule.onNodeWithText("Harga").performTextReplacement("120000")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { router.rows("/system/scheduler").any { it["name"] == "budi" } }
        assertEquals("120000", PppUtils.parseSchedulerOnevent(router.rows("/system/scheduler").single()["on-event"]!!)!!.price)
    }

    @Test fun addsEditsAndDeletesProfiles() {
        openPpp()
        rule.onNodeWithText("Profiles").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Nama").performTextReplacement("paket20")
        rule.onNodeWithText("Rate Limit").performTextReplacement("20M/20M")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { router.rows("/ppp/profile").any { it["name"] == "paket20" && it["rate-limit"] == "20M/20M" } }
        rule.waitForText("paket20")
        // Index 2 is paket20, listed after the seeded paket10 and isolir; the Delete below uses
        // the same index.
        rule.onAllNodesWithContentDescription("Edit")[2].performClick()
        rule.onNodeWithText("Rate Limit").performTextReplacement("25M/25M")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { router.rows("/ppp/profile").any { it["name"] == "paket20" && it["rate-limit"] == "25M/25M" } }
        rule.onAllNodesWithContentDescription("Delete")[2].performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.await { router.rows("/ppp/profile").none { it["name"] == "paket20" } }
    }

    @Test fun listsSessionsAndDisconnectsOne() {
        secret("budi")
        // Adds an active session row named after the secret, which Putuskan must remove.
        router.add("/ppp/active", mapOf("name" to "budi", "address" to "10.10.0.9", "uptime" to "2h"))
        openPpp()
        rule.onNodeWithText("Online").performClick()
        rule.waitForText("budi")
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onNodeWithText("Putuskan").performClick()
        rule.await { router.rows("/ppp/active").isEmpty() }
    }
}

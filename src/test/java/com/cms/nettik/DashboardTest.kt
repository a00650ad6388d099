package com.cms.nettik

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RouterOsStandIn
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The dashboard's parts against the RouterOS stand-in, on a screen tall enough to show them all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DashboardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }
    private val router = RouterOsStandIn(port = 0, password = "rahasia")

    @org.junit.After fun stop() = router.close()

    @Test fun showsTheRoutersFiguresAndActiveSessions() {
        router.add("/ppp/active", mapOf("name" to "budi", "address" to "10.10.0.2", "uptime" to "1h"))
        rule.openDashboardOn(router)
        rule.pollAgain()
        rule.waitForText("stand-in • 7.14 (stable)")
        rule.onNodeWithText("1000 MHz").assertExists()
        rule.onNodeWithText("40°C").assertExists()
        rule.onAllNodesWithText("PPP AKTIF")[0].assertExists()
        rule.await { rule.viewModel().dashboardStats.value.activePPPoE == 1 }
    }

    @Test fun showsTrafficOfTheChosenInterface() {
        rule.openDashboardOn(router)
        // ether1 is the current choice. Clicking it lists the interfaces, and the last ether2 node
        // is clicked as the pick.
        rule.onNodeWithText("ether1").performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodesWithText("ether2").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.pollAgain(2)
        // The stand-in's ether2 counters grow by 250 000 bytes a poll, some hundreds of Kbps at the 3 s interval.
        rule.await { screenTexts(rule).any { it.startsWith("RX ") && it.endsWith(" Kbps") } }
        rule.onNodeWithText("ether2").assertExists()
    }

    @Test fun showsTheRoutersLog() {
        rule.openDashboardOn(router)
        rule.waitForText("user admin logged in via api")
    }

    @Test fun showsTheLiveReportOfTodaysVouchers() {
        val today = LocalDate.now()
        // The name joins fields with -|-: today's ISO date, the current time without nanoseconds,
        // then voucher fields, including the amount 5000 the report must show. owner holds the
        // month and year as MMyyyy.
        router.add("/system/script", mapOf(
            "name" to "${today.format(DateTimeFormatter.ISO_LOCAL_DATE)}-|-${LocalTime.now().withNano(0)}-|-vc123-|-5000-|-10.5.50.9-|-AA:BB-|-1d-|-paket1-|-vc-123",
            "owner" to today.format(DateTimeFormatter.ofPattern("MMyyyy"))))
        rule.openDashboardOn(router)
        rule.await { rule.viewModel().liveReportStats.value.todayVcr == 1 }
        // Formatting with %,.0f uses the default locale's grouping, so the expected text follows
        // the same locale the app runs in.
        rule.waitForText("Rp ${"%,.0f".format(5000.0)}")
    }

    @Test fun showsCustomersDueSoonAndOverdue() {
        val fmt = DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH)
        // sari's end date is two days ahead, so sari is due soon; joko's was three days ago, so
        // joko is overdue. Both dates are written as lowercased English MMM/dd/yyyy.
        for ((name, end) in listOf("sari" to LocalDate.now().plusDays(2), "joko" to LocalDate.now().minusDays(3))) {
            val endText = end.format(fmt).lowercase()
            router.add("/system/scheduler", mapOf("name" to name, "on-event" to PppUtils.buildSchedulerOnevent("paket", "isolir", "1d", "30d", endText, endText, name, "150000")))
        }
        rule.openDashboardOn(router)
        rule.waitForText("sari • ")
        rule.waitForText("joko")
    }

    @Test fun anUnreachableRouterShowsTheError() {
        router.close()
        // The router is closed first, so connecting to its port is refused, and the dashboard must
        // show the Connection refused text after login.
        rule.viewModel().addOrUpdateRouter(null, RouterConfig("127.0.0.1", "${router.port}", "admin", "rahasia", "Kantor"))
        rule.logIn()
        rule.waitForText("Connection refused")
    }
}

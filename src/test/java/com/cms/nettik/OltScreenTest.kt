/*
 * Drives MainActivity's OLT screens through Compose UI tests against an OltStandIn bound to a free
 * local port, and checks both the screen and MikroTikViewModel's state. Each test adds an OLT
 * through addOlt, then waits with waitForText or await, which run the main looper and the
 * composition clock, because the view model's loads advance only when those run. Restart tests
 * pause, then build a second MikroTikViewModel on the same application and check which OLTs, PONs
 * and ONUs it reads back. Some tests close the agent early so that later SNMP calls get no answer.
 */
package com.cms.nettik

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.OltStandIn
import java.net.DatagramSocket

/** The OLT screens against the OLT stand-in: add, test, PONs, ONUs, diagnostics, restart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class OltScreenTest {
    /**
     * freshInstall runs while the test instance is built, before the rule launches MainActivity,
     * so the activity starts with a fresh view-model factory, database and FileProvider cache.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }
    /**
     * Port 0 lets the system pick a free port, read back as olt.port; the community must match
     * what addOlt types, and typing another one is how the edit test makes SNMP fail.
     */
    private val olt = OltStandIn(port = 0, community = "rahasia")

    @After fun stop() = olt.close()

    private fun addOlt(port: Int) {
        rule.logIn()
        rule.onNodeWithText("OLT").performClick()
        rule.onNodeWithContentDescription("Tambah OLT").performClick()
        rule.onNodeWithText("Host").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Port").performTextReplacement("$port")
        rule.onNodeWithText("Community").performTextReplacement("rahasia")
        rule.onNodeWithText("Label").performTextReplacement("OLT Pusat")
        rule.onNodeWithText("Simpan").performClick()
    }

    @Test fun addsAnOltThenShowsItsPonsOnusAndDiagnostics() {
        addOlt(olt.port)
        rule.waitForText("127.0.0.1:${olt.port} • 2 PON")
        rule.waitForText("huawei • uptime")
        rule.onNodeWithContentDescription("Test SNMP").performClick()
        rule.waitForText("SNMP OK: Huawei Integrated Access Software MA5608T")

        rule.onNodeWithContentDescription("Detail OLT").performClick()
        // Online counts per PON read online/total: 2 of 3 on GPON 0/1/0 and 1 of 2 on GPON 0/1/1,
        // the same figures SnmpClientTest reads.
        rule.waitForText("Online 2/3")
        rule.onNodeWithText("Online 1/2").assertExists()
        rule.onNodeWithContentDescription("Buka GPON 0/1/0").performClick()
        rule.waitForText("HWTC1A2B3C03")
        rule.onNodeWithText("-19.52").assertExists()
        rule.onNodeWithText("Interfaces").performClick()
        rule.waitForText("ethernet0/0/1")
        rule.onNodeWithText("Diagnostik").performClick()
        rule.waitForText("1.3.6.1.2.1.1.1.0 = Huawei Integrated Access Software MA5608T")

        rule.onAllNodesWithText("ONU")[1].performClick()
        rule.waitForText("HWTC1A2B3C12")
        assertEquals(2, rule.onAllNodesWithText("Reboot ONU").fetchSemanticsNodes().size)
    }

    @Test fun aRestartShowsTheStoredOltWithItsPonsAndOnus() {
        addOlt(olt.port)
        val vm = rule.viewModel()
        rule.await { vm.olts.value.single().pons.size == 2 }
        // A second OLT of the same layout, whose PONs have the same indexes.
        vm.addOlt("127.0.0.1", "rahasia", olt.port, "OLT Cabang")
        rule.await { vm.olts.value.size == 2 && vm.olts.value.all { it.pons.size == 2 } }
        rule.onAllNodesWithContentDescription("Detail OLT")[0].performClick()
        rule.onNodeWithContentDescription("Buka GPON 0/1/0").performClick()
        // The screen opened only the first OLT's PON, so a direct call loads the second OLT's
        // ONUs, and both OLTs then hold ONU lists under the same rawIndex.
        vm.olts.value[1].let { vm.viewModelScope.launch { vm.fetchOnusForPon(it.id, it.pons[0].rawIndex, setOf("status", "rxPower", "serial")) } }
        rule.await { vm.olts.value.all { o -> o.pons[0].onuList.size == 3 && o.pons[0].onuList.all { it.rxPower.isNotBlank() } } }
        // With the agent closed, whatever the restarted view model shows must come from what was
        // stored rather than from a fresh SNMP read.
        olt.close()
        Thread.sleep(500)

        val restarted = MikroTikViewModel(ApplicationProvider.getApplicationContext())
        rule.await { restarted.olts.value.size == 2 }
        for (stored in restarted.olts.value) {
            val pons = stored.pons
            assertEquals(listOf("GPON 0/1/0" to 3, "GPON 0/1/1" to 2), pons.map { it.name to it.total })
            // This is checked for both OLTs, so one OLT's ONU list, saved under a shared PON
            // index, must not have replaced the other's.
            assertEquals(listOf("HWTC1A2B3C01", "HWTC1A2B3C02", "HWTC1A2B3C03"), pons[0].onuList.map { it.serial })
        }
    }

    @Test fun anOltRemovedWhileLoadsRunStaysRemoved() {
        addOlt(olt.port)
        val vm = rule.viewModel()
        vm.addOlt("127.0.0.1", "rahasia", olt.port, "OLT Cabang")
        rule.await { vm.olts.value.size == 2 && vm.olts.value.all { it.pons.size == 2 } && vm.oltLoadingMap.value.values.none { it } }
        val (pusat, cabang) = vm.olts.value
        // The loads stop at their first SNMP call, since the main looper runs only when the test lets it.
        val loads = listOf(
            vm.viewModelScope.launch { vm.fetchPonsForOlt(pusat.id, true) },
            vm.viewModelScope.launch { vm.fetchOnusForPon(pusat.id, pusat.pons[0].rawIndex, setOf("status")) },
            vm.viewModelScope.launch { vm.fetchPonsForOlt(cabang.id, true) }
        )
        // Removal happens while all three loads are suspended at their first SNMP call, and one of
        // those loads is for the OLT being removed.
        vm.removeOlt(cabang.id)
        rule.await { loads.all { it.isCompleted } }
        // The finished load for OLT Cabang must not have written it back, neither in memory nor,
        // by the restart check below, in storage.
        assertEquals(listOf("OLT Pusat"), vm.olts.value.map { it.label })
        Thread.sleep(500)
        val restarted = MikroTikViewModel(ApplicationProvider.getApplicationContext())
        rule.await { restarted.olts.value.isNotEmpty() }
        assertEquals(listOf("OLT Pusat"), restarted.olts.value.map { it.label })
    }

    @Test fun anEditOrRefreshDropsTheTestResultAndLoadsAgain() {
        addOlt(olt.port)
        rule.waitForText("127.0.0.1:${olt.port} • 2 PON")
        fun editCommunity(community: String) {
            rule.onNodeWithContentDescription("Edit OLT").performClick()
            rule.onNodeWithText("Community").performTextReplacement(community)
            rule.onNodeWithText("Simpan").performClick()
        }
        rule.onNodeWithContentDescription("Test SNMP").performClick()
        rule.waitForText("SNMP OK", 20_000)
        editCommunity("salah")
        // This is checked at once, without waiting, so the old SNMP OK result must vanish as part
        // of saving the edit, not after a later load.
        rule.onNodeWithText("SNMP OK", substring = true).assertDoesNotExist()
        // With the wrong community the reload gets no usable answer, and the card falls back to
        // Unknown OLT vendor.
        rule.waitForText("Unknown OLT vendor", 30_000)
        editCommunity("rahasia")
        rule.await(30_000) { rule.onAllNodesWithText("Unknown OLT vendor").fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithContentDescription("Test SNMP").performClick()
        rule.waitForText("SNMP OK", 20_000)
        olt.close()
        rule.onNodeWithContentDescription("Refresh OLT").performClick()
        rule.waitForText("Unknown OLT vendor", 30_000)
    }

    @Test fun anUnreachableOltShowsItsFailedTestAndOnceRemovedStaysRemoved() {
        // A bound DatagramSocket that never reads or replies makes the SNMP requests time out; use
        // closes it when the block ends.
        DatagramSocket(0).use {
            addOlt(it.localPort)
            rule.onNodeWithContentDescription("Test SNMP").performClick()
            rule.waitForText("SNMP gagal", 20_000)
            rule.await(20_000) { rule.viewModel().oltErrorMap.value.values.any { it != null } }
            rule.onNodeWithText("SNMP gagal: No response").assertExists()
        }
        rule.viewModel().addOlt("127.0.0.1", "rahasia", olt.port, "OLT Cabang")
        // Index 0 is the unreachable OLT, which was added first; only OLT Cabang must remain, also
        // after the restart below.
        rule.onAllNodesWithContentDescription("Hapus OLT")[0].performClick()
        rule.await { rule.viewModel().olts.value.map { it.label } == listOf("OLT Cabang") }
        Thread.sleep(500)

        val restarted = MikroTikViewModel(ApplicationProvider.getApplicationContext())
        rule.await { restarted.olts.value.isNotEmpty() }
        assertEquals(listOf("OLT Cabang"), restarted.olts.value.map { it.label })
    }
}

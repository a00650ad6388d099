/*
 * Tests the ACS settings screen against an AcsStandIn that requires user acs and password rahasia.
 * The tests cover the Test button's outcome for a good and a closed port, the device list's fields
 * and online states, and the messages shown when ACS is saved as disabled or points at a closed
 * port. openAcs, at the end, is shared with AcsDeviceTest.
 */
package com.cms.nettik

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AcsStandIn
import java.net.ServerSocket

/** ACS settings, connection test and device list against the ACS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AcsListTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }
    private val acs = AcsStandIn(port = 0, user = "acs", password = "rahasia")

    @After fun stop() = acs.close()

    /**
     * Binds a free port and closes it at once, so the returned port has no listener unless
     * something else takes it meanwhile.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test fun theConnectionTestSucceedsAndFailsOnAWrongPort() {
        rule.viewModel().saveAcsConfig(true, "127.0.0.1", "${acs.port}", "http", "acs", "rahasia")
        openAcs(rule)
        rule.onNodeWithText("Test").performClick()
        rule.waitForText("Connection OK")
        rule.onNodeWithText("Port").performTextReplacement("${closedPort()}")
        rule.onNodeWithText("Test").performClick()
        rule.await { screenTexts(rule).any { it.startsWith("Failed") || it.startsWith("Error") } }
    }

    @Test fun listsEachDeviceWithItsSerialUserAndOnlineStateAndOpensOne() {
        rule.viewModel().saveAcsConfig(true, "127.0.0.1", "${acs.port}", "http", "acs", "rahasia")
        openAcs(rule)
        rule.await { rule.viewModel().acsDevices.value.size == 2 }
        for (text in listOf("48575443A1B2C3D4", "andi", "GPON", "-19.52", "ZTEGC8A71234", "budi", "EPON")) rule.onNodeWithText(text).assertExists()
        val states = screenTexts(rule).filter { it == "Online" || it == "Offline" }
        // Online comes before Offline in screen order, so the first device is online and the
        // second is offline.
        assert(states == listOf("Online", "Offline")) { states }
        rule.onAllNodesWithText("Buka")[0].performClick()
        rule.waitForText("Serial: 48575443A1B2C3D4  •  Online")
    }

    @Test fun saysSoWhenTheAcsIsDisabledOrUnreachable() {
        rule.viewModel().saveAcsConfig(true, "127.0.0.1", "${acs.port}", "http", "acs", "rahasia")
        openAcs(rule)
        rule.await { rule.viewModel().acsDevices.value.size == 2 }
        // The single toggle is the ACS enable switch. Turning it off and saving gives ACS
        // nonaktif. Turning it back on with a closed port gives the unreachable message.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForText("ACS nonaktif")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Port").performTextReplacement("${closedPort()}")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForText("ACS tidak dapat dihubungi.")
    }
}

/** Logs in and opens the ACS screen from the dashboard's shortcut (shown while ACS is enabled). */
fun openAcs(rule: AppRule) {
    // Callers save an enabled ACS config before calling this, as every test here and in
    // AcsDeviceTest does, because the ACS shortcut depends on that setting.
    rule.logIn()
    rule.onNodeWithText("ACS").performClick()
    rule.waitForIdle()
}

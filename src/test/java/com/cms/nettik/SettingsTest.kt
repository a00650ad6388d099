/*
 * Drives the Settings screen after logging in: saving, deleting and picking routers that point at
 * a RouterOsStandIn, the Ping connection test, and the dashboard shortcut switches. Persistence is
 * checked by building a second MikroTikViewModel on the same application and reading the saved
 * routers, the active router and the shortcut flags from it.
 */
package com.cms.nettik

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RouterOsStandIn

/** Settings: routers, the connection test and the dashboard shortcuts, against the RouterOS stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }

    private fun openSettings() {
        rule.logIn()
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    private fun fillForm(port: Int, pass: String, label: String) {
        rule.onNodeWithText("Host").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Port").performTextReplacement("$port")
        rule.onNodeWithText("User").performTextReplacement("admin")
        rule.onNodeWithText("Pass").performTextReplacement(pass)
        rule.onNodeWithText("Label").performTextReplacement(label)
    }

    /**
     * Opens the Router menu through its click semantics action, then clicks the last node showing
     * the label, taken to be the menu entry, and idles so the choice takes effect.
     */
    private fun pick(label: String) {
        rule.onNodeWithText("Router").performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodesWithText(label).onLast().performClick()
        rule.waitForIdle()
    }

    @Test fun routersAreSavedDeletedAndSelectedAndComeBackInOrder() = RouterOsStandIn(port = 0, password = "rahasia").use { router ->
        openSettings()
        for (label in listOf("Pusat", "Cabang", "Gudang")) {
            fillForm(router.port, "rahasia", label)
            // Index 0 picks the form's Simpan among any others, and performScrollTo brings it on
            // screen before the click.
            rule.onAllNodesWithText("Simpan")[0].performScrollTo().performClick()
        }
        pick("Pusat")
        // Deletes Pusat, the router just picked; the restart must list the other two routers in
        // the order they were saved.
        rule.onAllNodesWithText("Hapus")[0].performScrollTo().performClick()
        pick("Gudang")
        rule.await { rule.viewModel().isConnected }

        val restarted = MikroTikViewModel(rule.activity.application)
        assertEquals(listOf("Cabang", "Gudang"), restarted.savedRouters.value.map { it.label })
        // The router picked last, Gudang, is what the restarted view model reads as the active
        // config.
        assertEquals("Gudang", restarted.getSavedRouterConfig().label)
    }

    @Test fun pingReportsSuccessOnGoodCredentialsAndFailureOnAWrongPassword() = RouterOsStandIn(port = 0, password = "rahasia").use { router ->
        openSettings()
        fillForm(router.port, "rahasia", "Pusat")
        rule.onAllNodesWithText("Ping")[0].performScrollTo().performClick()
        rule.waitForText("Koneksi OK ✔")
        rule.onNodeWithText("Pass").performTextReplacement("salah")
        rule.onAllNodesWithText("Ping")[0].performScrollTo().performClick()
        rule.waitForText("Gagal koneksi ✘")
        Unit
    }

    @Test fun shortcutSwitchesAreSaved() {
        openSettings()
        val switches = rule.onAllNodes(isToggleable())
        // One click flips each of the first two switches; the assertions expect the first,
        // acsEnabled, to turn on and the second, showOltShortcut, to turn off.
        switches[0].performScrollTo().performClick()
        switches[1].performScrollTo().performClick()
        val restarted = MikroTikViewModel(rule.activity.application)
        assertTrue(restarted.acsEnabled)
        assertFalse(restarted.showOltShortcut)
    }
}

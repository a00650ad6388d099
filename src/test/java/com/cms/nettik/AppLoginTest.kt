/*
 * Tests the app's own login screen: a wrong password and empty fields are refused with their
 * messages, admin/admin reaches the Dashboard, and Logout returns to Login, with SessionManager's
 * state checked at each step. A second test changes the credentials in Settings and checks through
 * performAppLogin that only the new pair works.
 */
package com.cms.nettik

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own login gate, and changing its credentials. */
@RunWith(RobolectricTestRunner::class)
class AppLoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }

    @Test fun wrongPasswordIsRefusedAdminOpensTheDashboardAndLogoutClosesIt() {
        rule.logIn("admin", "salah")
        rule.onNodeWithText("Username atau password salah").assertExists()
        rule.logIn("", "")
        rule.onNodeWithText("Username dan password wajib diisi").assertExists()
        rule.logIn("admin", "admin")
        rule.onNodeWithText("Dashboard").assertExists()
        // The session state is read through the activity as context, and the Logout click below
        // must clear it.
        assertTrue(SessionManager.isLoggedIn(rule.activity))
        rule.onNodeWithContentDescription("Logout").performClick()
        rule.onNodeWithText("Login").assertExists()
        assertFalse(SessionManager.isLoggedIn(rule.activity))
    }

    @Test fun changedCredentialsReplaceTheOldOnes() {
        rule.logIn()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Ubah").performScrollTo().performClick()
        rule.onNodeWithText("User tersimpan: admin").assertExists()
        rule.onNodeWithText("Password baru").performTextReplacement("")
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("Username dan password wajib diisi").assertExists()
        rule.onNodeWithText("Username baru").performTextReplacement("owner")
        rule.onNodeWithText("Password baru").performTextReplacement("rahasia")
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("Kredensial login tersimpan").assertExists()
        // After logging out through the view model, performAppLogin is called directly: it returns
        // false for the old pair and true for the new one.
        rule.viewModel().logout()
        assertFalse(rule.viewModel().performAppLogin("admin", "admin"))
        assertTrue(rule.viewModel().performAppLogin("owner", "rahasia"))
    }
}

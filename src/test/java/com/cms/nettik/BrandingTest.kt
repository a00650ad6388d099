/*
 * Tests the branding and template editor screens reached from Settings. The branding test checks
 * that an empty ISP name is refused, saves the name and phone, and picks a logo and a signature
 * through the system content picker. Robolectric's shadow answers that picker. A fresh view model
 * and BrandingFiles then read the saved values back. The template test saves HTML and finds it
 * again after leaving and reopening the editor.
 */
package com.cms.nettik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The branding and template editor screens, reached from Settings. */
@RunWith(RobolectricTestRunner::class)
class BrandingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }

    private fun openFromSettings(button: () -> Unit) {
        rule.logIn()
        rule.onNodeWithContentDescription("Settings").performClick()
        button()
    }

    /** Answers the content picker with an image file, as the user picking it would. */
    private fun pickImage(bytes: ByteArray) {
        // Writes the bytes to a file in the cache dir, then takes the activity-for-result intent
        // the last click started. After checking it is ACTION_GET_CONTENT, it answers with
        // RESULT_OK and the file's URI as data. Call it right after the click that opens the
        // picker.
        val image = File(rule.activity.cacheDir, "picked.png").apply { writeBytes(bytes) }
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        rule.waitForIdle()
    }

    @Test fun savesTheIspDetailsLogoAndSignature() {
        openFromSettings { rule.onNodeWithText("Buka").performScrollTo().performClick() }
        rule.onNodeWithText("Nama ISP").performTextReplacement("")
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("Nama ISP wajib diisi").assertExists()
        rule.onNodeWithText("Nama ISP").performTextReplacement("Net Desa")
        rule.onNodeWithText("Telepon").performTextReplacement("0812000111")
        rule.onNodeWithText("Simpan").performClick()
        // The first Pilih is the logo's and the second is the signature's, as the final check of
        // the second pick's bytes, 4 and 5, in the signature file confirms.
        rule.onAllNodesWithText("Pilih")[0].performScrollTo().performClick()
        pickImage(byteArrayOf(1, 2, 3))
        rule.onAllNodesWithText("Pilih")[1].performScrollTo().performClick()
        pickImage(byteArrayOf(4, 5))
        rule.onNodeWithText("Logo: tersimpan").assertExists()
        rule.onNodeWithText("Tanda tangan: tersimpan").assertExists()

        // A new view model over the same application has to read the saved name and phone from
        // storage, not from the running screen's state.
        val restarted = MikroTikViewModel(rule.activity.application)
        assertEquals("Net Desa", restarted.getIspName())
        assertEquals("0812000111", restarted.getIspPhone())
        assertEquals(listOf<Byte>(4, 5), BrandingFiles.signature(rule.activity).readBytes().toList())
    }

    @Test fun savesTheTemplateAndShowsItAgain() {
        openFromSettings { rule.onNodeWithContentDescription("Template Editor").performScrollTo().performClick() }
        rule.onNodeWithText("HTML template").performTextReplacement("<h1>{{nama}}</h1>")
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("Template tersimpan").assertExists()
        rule.onNodeWithContentDescription("Kembali").performClick()
        rule.onNodeWithContentDescription("Template Editor").performScrollTo().performClick()
        // The template text persists across leaving the editor and opening it again.
        rule.onNodeWithText("<h1>{{nama}}</h1>").assertExists()
    }
}

/*
 * Checks that MainActivity starts on the login screen, prints every screen text, and renders the
 * window's decor view into a bitmap saved as target/screen.png. Native graphics mode is set so
 * that drawing yields real pixels.
 */
package com.cms.nettik

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: MainActivity opens on its first screen; its texts are printed and its picture saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }

    @Test fun startsOnTheLoginScreen() {
        rule.onNodeWithText("Username").assertIsDisplayed()
        rule.onNodeWithText("Login").assertIsDisplayed()
        println("SCREEN TEXTS: " + screenTexts(rule).joinToString(" | "))
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's size; view.draw paints into it through the Canvas
        // before it is written as PNG.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN PICTURE: target/screen.png")
    }
}

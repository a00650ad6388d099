package com.cms.nettik

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AcsStandIn
import java.net.HttpURLConnection
import java.net.URL

/**
 * The ACS device screen's jobs, each read back from the ACS stand-in's device document. Effects run
 * on the main thread, as in the app, since the screen's coroutines toast after their IO.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AcsDeviceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main).also { freshInstall() }
    private val acs = AcsStandIn(port = 0)
    private val id = "00259E-HG8245H-48575443A1B2C3D4"
    private val wan = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice"
    private val wlan = "InternetGatewayDevice.LANDevice.1.WLANConfiguration"

    @After fun stop() = acs.close()

    private fun openDevice() {
        rule.viewModel().saveAcsConfig(true, "127.0.0.1", "${acs.port}", "http", "", "")
        openAcs(rule)
        rule.await { rule.viewModel().acsDevices.value.size == 2 }
        rule.onAllNodesWithText("Buka")[0].performClick()
        rule.waitForText("WAN (2)")
    }

    /** Another party (the device itself, another ACS user) changes the document. */
    private fun taskFromElsewhere(body: String) {
        val c = URL("http://127.0.0.1:${acs.port}/devices/$id/tasks").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode == 200)
    }

    @Test fun showsTheDeviceAndFollowsItsChanges() {
        openDevice()
        rule.onNodeWithText("PPPoE: andi  •  RX -19.52").assertExists()
        taskFromElsewhere("""{"name":"setParameterValues","parameterValues":[["VirtualParameters.pppoeUsername","andi2"]]}""")
        rule.waitForText("PPPoE: andi2")
    }

    @Test fun summonsTheDevice() {
        openDevice()
        val before = acs.value(id, "_lastInform")
        Thread.sleep(5)
        rule.onNodeWithText("Summon").performClick()
        rule.await { acs.value(id, "_lastInform") != before }
    }

    @Test fun addsAPppoeWan() {
        openDevice()
        rule.onNodeWithText("Tambah WAN").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Username PPPoE"))
        rule.onNodeWithText("Username PPPoE").performTextReplacement("citra")
        rule.onNodeWithText("Password PPPoE").performTextReplacement("012345")
        rule.onNodeWithText("Create Connection").performClick()
        rule.await(20_000) { acs.value(id, "$wan.3.WANPPPConnection.1.Username") == "citra" }
        assertEquals("012345", acs.value(id, "$wan.3.WANPPPConnection.1.Password"))
        assertEquals("1", acs.value(id, "$wan.3.WANPPPConnection.1.Enable"))
    }

    @Test fun editsAndDisablesAWan() {
        openDevice()
        rule.onAllNodesWithContentDescription("Edit WAN")[0].performClick()
        rule.onNodeWithText("VLAN ID").performTextReplacement("150")
        rule.onNodeWithText("Save").performClick()
        rule.await { acs.value(id, "$wan.1.WANPPPConnection.1.X_CT-COM_VLANID") == "150" }
        rule.onAllNodesWithContentDescription("Edit WAN")[0].performClick()
        rule.onNodeWithText("Disable").performClick()
        rule.await { acs.value(id, "$wan.1.WANPPPConnection.1.Enable") == "0" }
    }

    @Test fun deletingTheTr069WanNeedsItsConfirmation() {
        openDevice()
        rule.onAllNodesWithContentDescription("Hapus WAN")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertEquals("2_TR069_R_VID_200", acs.value(id, "$wan.2.WANIPConnection.1.Name"))
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.await { acs.value(id, "$wan.2.WANIPConnection.1.Name") == "" && acs.value(id, "$wan.2.WANIPConnection.1.Enable") == "0" }
    }

    @Test fun editsAddsAndDeletesSsids() {
        openDevice()
        rule.onNodeWithText("SSID (2)").performClick()
        rule.onAllNodesWithContentDescription("Edit")[1].performClick()
        rule.onNode(hasText("SSID") and hasSetTextAction()).performTextReplacement("Tamu-Baru")
        rule.onNodeWithText("Apply").performClick()
        rule.await { acs.value(id, "$wlan.2.SSID") == "Tamu-Baru" }
        assertEquals("Andi-Home", acs.value(id, "$wlan.1.SSID"))
        rule.onNodeWithText("Tambah SSID").performClick()
        for ((label, value) in listOf("SSID" to "Kantor", "Password" to "kantor123", "WLAN Index" to "3"))
            rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
        rule.onNodeWithText("Add").performClick()
        rule.await { acs.value(id, "$wlan.3.SSID") == "Kantor" && acs.value(id, "$wlan.3.PreSharedKey.1.KeyPassphrase") == "kantor123" }
        rule.onAllNodesWithContentDescription("Edit")[0].performClick()
        rule.onNodeWithText("Hapus SSID").performClick()
        rule.await { acs.value(id, "$wlan.1.SSID") == "" && acs.value(id, "$wlan.2.SSID") == "" }
    }

    @Test fun rebootsTheDevice() {
        openDevice()
        rule.onNodeWithText("Reboot").performClick()
        rule.onAllNodesWithText("Reboot")[1].performClick()
        rule.await { acs.value(id, "InternetGatewayDevice.DeviceInfo.UpTime") == "0" }
    }

    @Test fun factoryResetAndDeleteWorkWhenCalled() {
        rule.viewModel().saveAcsConfig(true, "127.0.0.1", "${acs.port}", "http", "", "")
        taskFromElsewhere("""{"name":"setParameterValues","parameterValues":[["$wlan.1.SSID","Lain"]]}""")
        assertEquals(true, runBlocking { rule.viewModel().factoryResetDevice(id) }.first)
        assertEquals("Andi-Home", acs.value(id, "$wlan.1.SSID"))
        assertEquals(true, runBlocking { rule.viewModel().deleteDevice(id) }.first)
        assertNull(acs.device(id))
    }
}

package com.cms.nettik

import androidx.compose.ui.test.hasAnySibling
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
    /**
     * freshInstall runs inside also while the rule field is built, so it runs before the rule
     * launches the activity for the test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main).also { freshInstall() }
    private val acs = AcsStandIn(port = 0)
    private val id = "00259E-HG8245H-48575443A1B2C3D4"
    private val wan = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice"
    private val wlan = "InternetGatewayDevice.LANDevice.1.WLANConfiguration"

    @After fun stop() = acs.close()

    /**
     * n picks the n-th Buka button from the top of the list. wans is the count the opened device
     * must show in its WAN (n) header: 2 for the first device, and 1 for the ZTE one at n = 1.
     */
    private fun openDevice(n: Int = 0, wans: Int = 2) {
        rule.viewModel().saveAcsConfig(true, "127.0.0.1", "${acs.port}", "http", "", "")
        openAcs(rule)
        rule.await { rule.viewModel().acsDevices.value.size == 2 }
        rule.onAllNodesWithText("Buka")[n].performClick()
        rule.waitForText("WAN ($wans)")
    }

    /**
     * lan is an optional 1-based port. Among the toggles that share a parent with the LAN label,
     * index lan - 1 is clicked, so lan = 2 clicks the second one. Without lan, no port toggle is
     * touched.
     */
    private fun addPppoeWan(user: String, password: String, lan: Int? = null) {
        rule.onNodeWithText("Tambah WAN").performClick()
        lan?.let {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("LAN$it"))
            rule.onAllNodes(isToggleable() and hasAnySibling(hasText("LAN$it")))[it - 1].performClick()
        }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Username PPPoE"))
        rule.onNodeWithText("Username PPPoE").performTextReplacement(user)
        rule.onNodeWithText("Password PPPoE").performTextReplacement(password)
        rule.onNodeWithText("Create Connection").performClick()
    }

    private fun editFirstWan(field: String, value: String) {
        rule.onAllNodesWithContentDescription("Edit WAN")[0].performClick()
        rule.onNodeWithText(field).performTextReplacement(value)
        rule.onNodeWithText("Save").performClick()
    }

    /** Another party (the device itself, another ACS user) changes the document. */
    private fun taskFromElsewhere(body: String) {
        val c = URL("http://127.0.0.1:${acs.port}/devices/$id/tasks").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode == 200)
    }

    /**
     * The summary starts as PPPoE andi with RX -19.52. After the outside change, the screen must
     * show andi2 with no further user action.
     */
    @Test fun showsTheDeviceAndFollowsItsChanges() {
        openDevice()
        rule.onNodeWithText("PPPoE: andi  •  RX -19.52").assertExists()
        taskFromElsewhere("""{"name":"setParameterValues","parameterValues":[["VirtualParameters.pppoeUsername","andi2"]]}""")
        rule.waitForText("PPPoE: andi2")
    }

    @Test fun summonsTheDevice() {
        openDevice()
        // The short sleep lets the clock move on, so a _lastInform written by the summon can
        // differ from the value the await compares against.
        val before = acs.value(id, "_lastInform")
        Thread.sleep(5)
        rule.onNodeWithText("Summon").performClick()
        rule.await { acs.value(id, "_lastInform") != before }
    }

    /**
     * The device starts with two WANs, so the new connection lands under WANConnectionDevice.3,
     * bound to LAN2 and to neither SSID. Reopening Tambah WAN then offers 4, the next index, in a
     * text field.
     */
    @Test fun addsAPppoeWan() {
        openDevice()
        addPppoeWan("citra", "012345", lan = 2)
        rule.await(20_000) { acs.value(id, "$wan.3.WANPPPConnection.1.Username") == "citra" }
        assertEquals("012345", acs.value(id, "$wan.3.WANPPPConnection.1.Password"))
        assertEquals("1", acs.value(id, "$wan.3.WANPPPConnection.1.Enable"))
        // The device's own LAN and SSID binding keys, one for each port and each WLAN.
        assertEquals(listOf("1", "0", "0"), listOf("Lan2Enable", "SSID1Enable", "SSID2Enable").map { acs.value(id, "$wan.3.WANPPPConnection.1.X_HW_LANBIND.$it") })
        rule.waitForText("citra")
        rule.onNodeWithText("Tambah WAN").performClick()
        rule.onNode(hasText("4") and hasSetTextAction()).assertExists()
    }

    /**
     * The ZTE device starts with one WAN, so the new PPPoE connection appears under
     * WANConnectionDevice.2, and its WANInterface must name WANPPPConnection.2 under
     * WANConnectionDevice.1. After the first WAN is edited, its WANInterface must still name its
     * own path.
     */
    @Test fun aZteDeviceTakesAPppoeWanAddAndEdit() {
        val zte = "D4B709-F670L-ZTEGC8A71234"
        openDevice(n = 1, wans = 1)
        addPppoeWan("dewi", "dewi123")
        rule.await(20_000) { acs.value(zte, "$wan.2.WANPPPConnection.1.Username") == "dewi" }
        assertEquals("$wan.1.WANPPPConnection.2", acs.value(zte, "$wan.2.WANPPPConnection.1.WANInterface"))
        editFirstWan("Username PPPoE", "budi2")
        rule.await { acs.value(zte, "$wan.1.WANPPPConnection.1.Username") == "budi2" }
        assertEquals("$wan.1.WANPPPConnection.1", acs.value(zte, "$wan.1.WANPPPConnection.1.WANInterface"))
    }

    /**
     * Edits the VLAN ID, disables the WAN, then changes its password. The last assert checks that
     * saving an edit leaves Enable at 0 instead of turning the WAN back on.
     */
    @Test fun editsAndDisablesAWan() {
        openDevice()
        editFirstWan("VLAN ID", "150")
        rule.await { acs.value(id, "$wan.1.WANPPPConnection.1.X_CT-COM_VLANID") == "150" }
        rule.onAllNodesWithContentDescription("Edit WAN")[0].performClick()
        rule.onNodeWithText("Disable").performClick()
        rule.await { acs.value(id, "$wan.1.WANPPPConnection.1.Enable") == "0" }
        rule.waitForText("Nonaktif • andi")
        editFirstWan("Password PPPoE", "baru123")
        rule.await { acs.value(id, "$wan.1.WANPPPConnection.1.Password") == "baru123" }
        assertEquals("0", acs.value(id, "$wan.1.WANPPPConnection.1.Enable"))
    }

    /**
     * The second WAN is the TR069 one. A first Delete without ticking the toggle must leave its
     * Name intact. After ticking and deleting, Name becomes empty and Enable becomes 0, and the
     * list then shows the WAN only by number, as #2 WAN 2.
     */
    @Test fun deletingTheTr069WanNeedsItsConfirmation() {
        openDevice()
        rule.onAllNodesWithContentDescription("Hapus WAN")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertEquals("2_TR069_R_VID_200", acs.value(id, "$wan.2.WANIPConnection.1.Name"))
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.await { acs.value(id, "$wan.2.WANIPConnection.1.Name") == "" && acs.value(id, "$wan.2.WANIPConnection.1.Enable") == "0" }
        rule.waitForText("#2 WAN 2")
    }

    /**
     * Sets the device's web login password from outside first. The test then edits SSID 2, adds
     * SSID 3 with a passphrase, and deletes from the first entry's editor, after which both WLAN 1
     * and WLAN 2 have empty SSIDs.
     */
    @Test fun editsAddsAndDeletesSsids() {
        val web = "InternetGatewayDevice.UserInterface.X_HW_WebUserInfo.2.Password"
        taskFromElsewhere("""{"name":"setParameterValues","parameterValues":[["$web","admin-web"]]}""")
        openDevice()
        rule.onNodeWithText("SSID (2)").performClick()
        rule.onAllNodesWithContentDescription("Edit")[1].performClick()
        rule.onNode(hasText("SSID") and hasSetTextAction()).performTextReplacement("Tamu-Baru")
        rule.onNodeWithText("Apply").performClick()
        rule.await { acs.value(id, "$wlan.2.SSID") == "Tamu-Baru" }
        assertEquals("Andi-Home", acs.value(id, "$wlan.1.SSID"))
        rule.onNodeWithText("Tambah SSID").performClick()
        rule.onNode(hasText("WLAN Index") and hasText("3") and hasSetTextAction()).assertExists()
        rule.onNode(hasText("SSID") and hasSetTextAction()).performTextInput("Kantor")
        rule.onNode(hasText("Password") and hasSetTextAction()).performTextInput("kantor123")
        rule.onNodeWithText("Add").performClick()
        rule.await { acs.value(id, "$wlan.3.SSID") == "Kantor" && acs.value(id, "$wlan.3.PreSharedKey.1.KeyPassphrase") == "kantor123" }
        rule.onAllNodesWithContentDescription("Edit")[0].performClick()
        rule.onNodeWithText("Hapus SSID").performClick()
        rule.await { acs.value(id, "$wlan.1.SSID") == "" && acs.value(id, "$wlan.2.SSID") == "" }
        // The device's web login keeps its own password.
        assertEquals("admin-web", acs.value(id, web))
    }

    @Test fun rebootsTheDevice() {
        openDevice()
        rule.onNodeWithText("Reboot").performClick()
        rule.onAllNodesWithText("Reboot")[1].performClick()
        rule.await { acs.value(id, "InternetGatewayDevice.DeviceInfo.UpTime") == "0" }
    }

    @Test fun factoryResetsAndDeletesTheDevice() {
        openDevice()
        taskFromElsewhere("""{"name":"setParameterValues","parameterValues":[["$wlan.1.SSID","Lain"]]}""")
        rule.onNodeWithText("Factory Reset").performClick()
        rule.onAllNodesWithText("Factory Reset")[1].performClick()
        rule.await { acs.value(id, "$wlan.1.SSID") == "Andi-Home" }
        rule.onNodeWithText("Hapus Perangkat").performClick()
        rule.onAllNodesWithText("Hapus Perangkat")[1].performClick()
        rule.waitForText("Perangkat (1)")
        assertNull(acs.device(id))
        assertEquals(listOf("D4B709-F670L-ZTEGC8A71234"), rule.viewModel().acsDevices.value.map { it.deviceId })
    }
}

package com.cms.nettik

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RouterOsStandIn

/** The hotspot screen's jobs, each changing the RouterOS stand-in's tables. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class HotspotScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { freshInstall() }
    private val router = RouterOsStandIn(port = 0, password = "rahasia").apply {
        // The on-login script holds comma-separated profile values. The profile list shows them as
        // 1h • 3000, and editing Harga rewrites the 3000 field, as addsEditsAndDeletesProfiles
        // checks.
        add("/ip/hotspot/user/profile", mapOf("name" to "1jam", "on-login" to ":put (\",rem,3000,1h,5000,,Disable,\"); "))
        add("/ip/hotspot", mapOf("name" to "hs1"))
    }

    @After fun stop() = router.close()

    private fun user(name: String, comment: String = "") =
        router.add("/ip/hotspot/user", mapOf("name" to name, "password" to "pw-$name", "profile" to "1jam", "comment" to comment, "disabled" to "false"))

    private fun users() = router.rows("/ip/hotspot/user")

    private fun openHotspot() {
        rule.openDashboardOn(router)
        rule.onNodeWithText("Hotspot").performClick()
        // Opening is complete only once the view model holds two profiles, even though one profile
        // row is seeded here.
        rule.await { rule.viewModel().hotspotProfiles.value.size == 2 }
    }

    /**
     * Replaces the text of each labelled field in the given order.
     */
    private fun fill(vararg fields: Pair<String, String>) = fields.forEach { (label, value) -> rule.onNodeWithText(label).performTextReplacement(value) }

    @Test fun listsUsersAndShowsOnesPassword() {
        user("tamu1"); user("tamu2")
        openHotspot()
        rule.waitForText("tamu2")
        rule.onNodeWithText("tamu1").performClick()
        rule.waitForText("Password: pw-tamu1")
    }

    /**
     * Adds tamu9, then opens its editor, which must show the saved password rahasia9. Setting
     * Server and Comment must update the single user row.
     */
    @Test fun addsAndEditsAUser() {
        openHotspot()
        rule.onNodeWithContentDescription("Add").performClick()
        fill("Nama" to "tamu9", "Password" to "rahasia9", "Profile" to "1jam")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { users().any { it["name"] == "tamu9" && it["profile"] == "1jam" } }
        rule.waitForText("tamu9")
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.waitForText("rahasia9")
        fill("Server" to "hs1", "Comment" to "lobi")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { users().single()["comment"] == "lobi" && users().single()["server"] == "hs1" }
    }

    @Test fun disablesAndDeletesAUser() {
        user("tamu1")
        openHotspot()
        rule.waitForText("tamu1")
        rule.onNodeWithContentDescription("Nonaktifkan").performClick()
        // Seeded users carry disabled false, so yes can only come from the app's disable call.
        rule.await { users().single()["disabled"] == "yes" }
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.await { users().isEmpty() }
    }

    @Test fun generatesFiveVouchersThenDeletesThemByTheirComment() {
        user("tetap")
        openHotspot()
        rule.onNodeWithContentDescription("Generate").performClick()
        fill("Jumlah" to "5", "Comment" to "promo")
        rule.onNodeWithText("Generate").performClick()
        // Exactly five users must get comments ending in -promo. Deleting by one voucher's full
        // comment later removes all five and keeps tetap, so all five share that comment.
        rule.await { users().count { it["comment"]!!.endsWith("-promo") } == 5 }
        rule.waitForText("Generate selesai: 5 berhasil.")
        val comment = users().first { it["comment"]!!.endsWith("-promo") }["comment"]!!
        rule.onNodeWithContentDescription("Hapus per komentar").performClick()
        fill("Comment" to comment)
        rule.onNodeWithText("Hapus").performClick()
        rule.await { users().map { it["name"] } == listOf("tetap") }
        rule.waitForText("Hapus selesai: 5 berhasil.")
    }

    @Test fun aQuantityOfZeroOrAnUnknownProfileMakesNoUsers() {
        openHotspot()
        // Quantity 0 ends with 0 successes, while an empty profile with quantity 2 ends with the
        // timeout message. No user is created in either case.
        for ((qty, profile) in listOf("0" to "1jam", "2" to "")) {
            rule.onNodeWithContentDescription("Generate").performClick()
            fill("Jumlah" to qty, "Profile" to profile)
            rule.onNodeWithText("Generate").performClick()
            // The generator waits about 6 s for users that never appear before it reports.
            rule.waitForText(if (qty == "0") "Generate selesai: 0 berhasil." else "Beberapa user belum muncul di router (timeout).", ms = 30_000)
        }
        assertTrue(users().isEmpty())
    }

    @Test fun createsTheAutoExpireSchedule() {
        openHotspot()
        rule.onNodeWithContentDescription("Jadwal expire").performClick()
        rule.onNodeWithText("Buat").performClick()
        // The schedule must be named hotspot-expire and run every 00:05:00.
        rule.await { router.rows("/system/scheduler").any { it["name"] == "hotspot-expire" && it["interval"] == "00:05:00" } }
        rule.waitForText("Schedule 'hotspot-expire' dibuat")
    }

    @Test fun addsEditsAndDeletesProfiles() {
        openHotspot()
        rule.onNodeWithText("Profiles").performClick()
        rule.waitForText("1h • 3000")
        // Index 1 opens the 1jam editor, which shows 1h. Changing Harga to 4000 must rewrite the
        // price field in the on-login script.
        rule.onAllNodesWithContentDescription("Edit")[1].performClick()
        rule.onNodeWithText("1h").assertExists()
        fill("Harga" to "4000")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { router.rows("/ip/hotspot/user/profile").single { it["name"] == "1jam" }["on-login"]!!.startsWith(":put (\",rem,4000,1h,5000,") }
        rule.onNodeWithContentDescription("Add").performClick()
        fill("Nama" to "1hari", "Masa Aktif" to "1d", "Harga" to "10000")
        rule.onNodeWithText("Simpan").performClick()
        rule.await { router.rows("/ip/hotspot/user/profile").any { it["name"] == "1hari" } }
        rule.waitForText("1hari")
        // Index 2 is the new 1hari profile's delete button; the await confirms that profile's row
        // is gone.
        rule.onAllNodesWithContentDescription("Delete")[2].performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.await { router.rows("/ip/hotspot/user/profile").none { it["name"] == "1hari" } }
    }

    @Test fun disconnectsAnActiveSession() {
        router.add("/ip/hotspot/active", mapOf("user" to "tamu1", "address" to "10.5.50.7", "uptime" to "5m"))
        openHotspot()
        rule.onNodeWithText("Active").performClick()
        rule.waitForText("tamu1")
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onNodeWithText("Putuskan").performClick()
        rule.await { router.rows("/ip/hotspot/active").isEmpty() }
    }

    @Test fun listsAndRemovesCookies() {
        router.add("/ip/hotspot/cookie", mapOf("user" to "tamu1", "mac-address" to "AA:BB:CC:00:11:22", "expires" to "3d"))
        openHotspot()
        rule.onNodeWithText("Cookies").performClick()
        rule.waitForText("AA:BB:CC:00:11:22")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.await { router.rows("/ip/hotspot/cookie").isEmpty() && rule.viewModel().hotspotCookies.value.isEmpty() }
    }
}

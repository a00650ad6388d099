/*
 * Launches the main activity under Robolectric and saves a router, an app login, ACS settings and
 * one OLT row through its view model. It then builds a second view model on the same application
 * and checks that each value reads back from storage, as it would after a restart. Settings read
 * back at once, but the OLT list fills asynchronously, so the test has to wait for it.
 */
package com.cms.nettik

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.cms.nettik.db.OltEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app's view model saves comes back in the next one, as after a restart. */
@RunWith(RobolectricTestRunner::class)
class ViewModelPersistenceTest {
    @Test fun savedSettingsAndStoredOltsComeBack() {
        freshInstall()
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { activity ->
            val vm = ViewModelProvider(activity)[MikroTikViewModel::class.java]
            vm.addOrUpdateRouter(null, RouterConfig("127.0.0.1", "8728", "admin", "pw", "Kantor"))
            vm.saveAppLogin("owner", "secret")
            vm.saveAcsConfig(true, "127.0.0.1", "7557", "http", "acs", "acspw")
            runBlocking { vm.db.oltDao().insertOlt(OltEntity("olt-p", "127.0.0.1", "public", 1161, "OLT Pusat")) }

            // Built directly because ViewModelProvider would hand back the cached instance for the
            // same activity, and that instance would not need to load anything from storage.
            val next = MikroTikViewModel(activity.application)
            assertEquals(listOf(RouterConfig("127.0.0.1", "8728", "admin", "pw", "Kantor")), next.savedRouters.value)
            assertEquals("owner" to "secret", next.getSavedAppLogin())
            assertEquals(AcsConfig(true, "127.0.0.1", "7557", "http", "acs", "acspw"), next.getSavedAcsConfig())
            val deadline = System.currentTimeMillis() + 10_000
            // The OLT list is filled in the background, so the main looper is idled in a loop
            // until the row shows up or 10 seconds pass.
            while (next.olts.value.none { it.id == "olt-p" } && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // single throws on zero or on several matches, so a missing or duplicated row both
            // fail here.
            assertEquals("OLT Pusat", next.olts.value.single { it.id == "olt-p" }.label)
        } }
    }
}

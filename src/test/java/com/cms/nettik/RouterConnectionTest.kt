package com.cms.nettik

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RouterOsStandIn

/** The app saves a router that points at the RouterOS stand-in and connects to it. */
@RunWith(RobolectricTestRunner::class)
class RouterConnectionTest {
    /**
     * freshInstall must run before the launch, so the activity's view model gets this test's
     * Application and database.
     */
    private fun connects(challenge: Boolean) { freshInstall(); RouterOsStandIn(port = 0, user = "admin", password = "rahasia", challengeLogin = challenge).use { router ->
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { activity ->
            val vm = ViewModelProvider(activity)[MikroTikViewModel::class.java]
            vm.addOrUpdateRouter(null, RouterConfig("127.0.0.1", "${router.port}", "admin", "rahasia", "Kantor"))
            vm.setActiveRouter(0)
            waitUntil { vm.isConnected }
            assertEquals(null, vm.errorMessage)
            assertTrue(router.rows("/log").any { it["message"] == "user admin logged in via api" })
        } }
    } }

    @Test fun connectsWithPlainLogin() = connects(challenge = false)

    @Test fun connectsWithChallengeLogin() = connects(challenge = true)
}

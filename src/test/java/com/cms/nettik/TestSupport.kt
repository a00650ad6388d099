package com.cms.nettik

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement

/** Every text that the screen shows, in tree order. */
fun screenTexts(rule: AndroidComposeTestRule<*, *>): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out.add(it.text) }
        node.children.forEach { walk(it) }
    }
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    return out
}

/** Runs the main looper (where the view model's coroutines run) until [done] holds, for up to [ms]. */
fun waitUntil(ms: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $ms ms" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Each test starts as a fresh install. Robolectric gives every test a new Application, but three
 * process-wide singletons outlive it: the view-model factory (which would hand the first test's
 * Application to every later view model), the Room database and FileProvider's paths (which would
 * keep the first test's cache folder). All are dropped here.
 */
fun freshInstall() {
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val db = com.cms.nettik.db.AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (db.get(null) as com.cms.nettik.db.AppDatabase?)?.close()
    db.set(null, null)
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

typealias AppRule = androidx.compose.ui.test.junit4.AndroidComposeTestRule<androidx.test.ext.junit.rules.ActivityScenarioRule<MainActivity>, MainActivity>

/** The view model that the running app created for its activity. */
fun AppRule.viewModel() = androidx.lifecycle.ViewModelProvider(activity)[MikroTikViewModel::class.java]

/** Logs in on the login screen as a user would. */
fun AppRule.logIn(user: String = "admin", pass: String = "admin") {
    onNodeWithText("Username").performTextReplacement(user)
    onNodeWithText("Password").performTextReplacement(pass)
    onNodeWithText("Login").performClick()
    waitForIdle()
}

/**
 * Lets the app's time run until [done] holds, for up to [ms] of real time: the main looper's clock
 * (the view model's delays and polling) and the composition's clock (effects and snackbars).
 */
fun AppRule.await(ms: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $ms ms; the screen shows ${screenTexts(this)}" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
}

/** Waits until some node shows [text] (a part of its text is enough). */
fun AppRule.waitForText(text: String, ms: Long = 10_000) =
    await(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Saves a router that points at the stand-in, logs in and waits until the dashboard shows the router's figures. */
fun AppRule.openDashboardOn(router: stubs.RouterOsStandIn) {
    val vm = viewModel()
    vm.addOrUpdateRouter(null, RouterConfig("127.0.0.1", "${router.port}", "admin", "rahasia", "Kantor"))
    logIn()
    await { vm.isConnected && vm.dashboardStats.value != DashboardStats() }
}

/** Lets the view model's 3-second polling run [times] more passes. */
fun AppRule.pollAgain(times: Int = 1) = repeat(times) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
    Thread.sleep(300)
    waitForIdle()
}

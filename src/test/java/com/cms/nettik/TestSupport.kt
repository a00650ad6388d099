package com.cms.nettik

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot

/** Every text that the screen shows, in tree order. */
fun screenTexts(rule: AndroidComposeTestRule<*, *>): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out.add(it.text) }
        node.children.forEach { walk(it) }
    }
    walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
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
 * Each test starts as a fresh install. Robolectric gives every test a new Application, but two
 * process-wide singletons outlive it: the view-model factory (which would hand the first test's
 * Application to every later view model) and the Room database. Both are dropped here.
 */
fun freshInstall() {
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val db = com.cms.nettik.db.AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (db.get(null) as com.cms.nettik.db.AppDatabase?)?.close()
    db.set(null, null)
}

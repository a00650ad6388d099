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

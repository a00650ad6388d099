/*
 * Cancel button of the delete dialog: its click passes null to setDeleteEntry for the shared
 * deleteEntry state. The lambda is remembered once, since it captures only that state holder.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlin.Pair

class AcsDeviceScreenDismissButton(private val deleteEntry: MutableState<Pair<Int, String>?>) {
    @Composable
    operator fun invoke() {
        val onClick = remember { { setDeleteEntry(deleteEntry, null) } }
        TextButton(
            onClick = onClick,
            content = { Text("Cancel") }
        )
    }
}

/*
 * Renders the dialog's Cancel button, which only clears the shared visibility flag and submits
 * nothing.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class CancelSsidButton(
    private val showAddSsid: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showAddSsid.value = false },
            content = { Text("Cancel") }
        )
    }
}

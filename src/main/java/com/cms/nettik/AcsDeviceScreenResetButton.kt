/*
 * A "Cancel" text button that drops the pending SSID edit by setting the shared edit state to
 * null, without saving anything.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AcsDeviceScreenResetButton(
    private val editSsidState: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                editSsidState.value = null
            },
            content = { Text("Cancel") }
        )
    }
}

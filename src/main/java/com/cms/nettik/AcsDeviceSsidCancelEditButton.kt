/*
 * Renders a "Cancel" text button that leaves SSID edit mode by clearing the shared edit pair to
 * null. Nothing is submitted, and the form field states keep their current values.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AcsDeviceSsidCancelEditButton {
    @Composable
    operator fun invoke() = content()

    // composable body
    private val content: @Composable () -> Unit = {
        TextButton(onClick  = { editSsid.value = null }, content  = { Text("Cancel") })
    }

    constructor(
        editSsid: MutableState<Pair<String, String>?>
    ) : super() {
        this.editSsid = editSsid
    }

    // captured outer variables
    private val editSsid: MutableState<Pair<String, String>?>
}

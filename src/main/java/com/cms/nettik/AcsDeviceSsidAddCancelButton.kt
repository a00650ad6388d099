/*
 * Renders a "Cancel" text button that closes the add-SSID tab by setting the shared flag to false.
 * It leaves the entered field values as they are and makes no view model call.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AcsDeviceSsidAddCancelButton {
    @Composable
    operator fun invoke() = content()

    // composable body
    private val content: @Composable () -> Unit = {
        TextButton(onClick  = { showAddSsidTab.value = false }, content  = { Text("Cancel") })
    }

    constructor(
        showAddSsidTab: MutableState<Boolean>
    ) : super() {
        this.showAddSsidTab = showAddSsidTab
    }

    // captured outer variables
    private val showAddSsidTab: MutableState<Boolean>
}

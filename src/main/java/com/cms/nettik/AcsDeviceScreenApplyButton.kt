/*
 * Renders an "Apply" button that clears the shared SSID-edit state when tapped. It then launches
 * the block built by applySsidCoroutine, handing it the device id, the raw and orig strings, the
 * view model, the context and the form's state holders.
 */
package com.cms.nettik

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AcsDeviceScreenApplyButton(
    private val topScope: kotlinx.coroutines.CoroutineScope,
    private val raw: String,
    private val viewModel: MikroTikViewModel,
    private val orig: String,
    private val ctx: android.content.Context,
    private val id: String,
    private val editSsidState: MutableState<Pair<String, String>?>,
    private val selectedWlanState: MutableState<String>,
    private val newSsidState: MutableState<String>,
    private val passwordFieldState: MutableState<String>,
    private val secModeState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                editSsidState.value = null
                topScope.launch(block = applySsidCoroutine(raw, viewModel, ctx, id, orig, selectedWlanState, newSsidState, passwordFieldState, secModeState))
            },
            shape = RoundedCornerShape(12.dp),
            content = { Text("Apply") }
        )
    }
}

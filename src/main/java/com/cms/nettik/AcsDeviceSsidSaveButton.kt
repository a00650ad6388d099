/*
 * Renders a rounded "Save" button that ends SSID edit mode and submits the form values through the
 * view model's updateWifiConfig on a coroutine. The shared MutableState fields are read only when
 * the coroutine runs, and each outcome is shown by toast. The device data is then fetched again.
 * Because the refetch sits outside the submit's try block, it runs after a caught failure as well
 * as after a success.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AcsDeviceSsidSaveButton {
    // captured outer variables
    private val selectedWlan: MutableState<String>
    private val newSsid: MutableState<String>
    private val passwordField: MutableState<String>
    private val secMode: MutableState<String>
    private val raw: String
    private val id: String
    private val topScope: CoroutineScope
    private val viewModel: MikroTikViewModel
    private val ctx: Context
    private val editSsid: MutableState<Pair<String, String>?>
    private val orig: String
    private fun saveSsid(
        topScope: CoroutineScope,
        editSsid: MutableState<Pair<String, String>?>,
        raw: String,
        viewModel: MikroTikViewModel,
        ctx: Context,
        id: String,
        orig: String,
        selectedWlan: MutableState<String>,
        newSsid: MutableState<String>,
        passwordField: MutableState<String>,
        secMode: MutableState<String>
    ): Unit {
        // Clearing the edit pair first closes the editor immediately. The field states read below
        // are not reset by this.
        editSsid.value = null
        topScope.launch {
            try {
                // A numeric index is used as is, so "3" gives WLAN 3, while an empty or
                // non-numeric value gives 1.
                val wl = selectedWlan.value.toIntOrNull() ?: 1
                val ssid = newSsid.value
                // A blank password is sent as null instead of an empty or whitespace string.
                val pass = if (passwordField.value.isBlank()) null else passwordField.value
                val sec = secMode.value
                val (ok, resp) = viewModel.updateWifiConfig(id, ssid, pass, wl, sec)
                if (ok) Toast.makeText(ctx, "SSID add submitted", Toast.LENGTH_SHORT).show()
                else Toast.makeText(ctx, "Add failed: $resp", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Exceptions from reading or submitting are caught here, so control still reaches
                // the refetch below.
                Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            // Any error from the refetch is dropped, so a failed refresh never reaches the user
            // after the submit toast.
            try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
        }
    }

    // composable body
    private val content: @Composable () -> Unit = {
        Button(onClick  = {
            saveSsid(
                topScope, editSsid, raw, viewModel, ctx, id, orig,
                selectedWlan, newSsid, passwordField, secMode
            )
        }, shape = RoundedCornerShape(12.dp), content  = { Text("Save") })
    }

    @Composable
    operator fun invoke() = content()

    constructor(
        topScope: CoroutineScope,
        raw: String,
        viewModel: MikroTikViewModel,
        orig: String,
        ctx: Context,
        id: String,
        editSsid: MutableState<Pair<String, String>?>,
        selectedWlan: MutableState<String>,
        newSsid: MutableState<String>,
        passwordField: MutableState<String>,
        secMode: MutableState<String>
    ) : super() {
        this.topScope = topScope
        this.raw = raw
        this.viewModel = viewModel
        this.orig = orig
        this.ctx = ctx
        this.id = id
        this.editSsid = editSsid
        this.selectedWlan = selectedWlan
        this.newSsid = newSsid
        this.passwordField = passwordField
        this.secMode = secMode
    }
}

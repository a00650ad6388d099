/*
 * Renders an "Add" text button that hides the add-SSID tab and then submits a new SSID through the
 * view model on a coroutine. The caller supplies shared MutableState holders for the WLAN index,
 * SSID, password and security mode, and their values are read when the coroutine runs, not when
 * the button is built. Outcomes are reported by toast. When the submit call returns, the device
 * data is fetched again.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AcsDeviceSsidAddButton {
    @Composable
    operator fun invoke() = content()

    // composable body
    private val content: @Composable () -> Unit = {
        TextButton(onClick  = {
            // close the add tab and submit the new SSID
            launchAddSsid(topScope, showAddSsidTab, viewModel, id, ctx, selectedWlanAdd, newSsid, passwordField, secMode)
        }, content  = { Text("Add") })
    }

    constructor(
        topScope: CoroutineScope,
        showAddSsidTab: MutableState<Boolean>,
        viewModel: MikroTikViewModel,
        id: String,
        ctx: Context,
        selectedWlanAdd: MutableState<String>,
        newSsid: MutableState<String>,
        passwordField: MutableState<String>,
        secMode: MutableState<String>
    ) : super() {
        this.topScope = topScope
        this.showAddSsidTab = showAddSsidTab
        this.viewModel = viewModel
        this.id = id
        this.ctx = ctx
        this.selectedWlanAdd = selectedWlanAdd
        this.newSsid = newSsid
        this.passwordField = passwordField
        this.secMode = secMode
    }

    // captured outer variables
    private val topScope: CoroutineScope
    private val showAddSsidTab: MutableState<Boolean>
    private val viewModel: MikroTikViewModel
    private val id: String
    private val ctx: Context
    private val selectedWlanAdd: MutableState<String>
    private val newSsid: MutableState<String>
    private val passwordField: MutableState<String>
    private val secMode: MutableState<String>
    private fun launchAddSsid(
        topScope: CoroutineScope,
        showAddSsidTab: MutableState<Boolean>,
        viewModel: MikroTikViewModel,
        id: String,
        ctx: Context,
        selectedWlanAdd: MutableState<String>,
        newSsid: MutableState<String>,
        passwordField: MutableState<String>,
        secMode: MutableState<String>
    ): Unit {
        // The tab closes before the coroutine starts, so it disappears at once while the network
        // call is still pending.
        showAddSsidTab.value = false
        topScope.launch {
            try {
                // An empty or non-numeric index falls back to 1: "2" gives 2, while "" or "wlan2"
                // gives 1.
                val wl = selectedWlanAdd.value.toIntOrNull() ?: 1
                val ssid = newSsid.value
                // A blank password, including one made only of spaces, is passed as null rather
                // than as text.
                val pass = if (passwordField.value.isBlank()) null else passwordField.value
                val sec = secMode.value
                val (ok, resp) = viewModel.updateWifiConfig(id, ssid, pass, wl, sec)
                if (ok) Toast.makeText(ctx, "SSID add submitted", Toast.LENGTH_SHORT).show()
                else Toast.makeText(ctx, "Add failed: $resp", Toast.LENGTH_SHORT).show()
                // Errors from the refetch are swallowed here, so they never reach the outer catch
                // and produce a second error toast.
                try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
            } catch (e: Exception) {
                // The error toast is guarded too, so a failure to show it cannot escape the
                // launched coroutine.
                try { Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            }
        }
    }
}

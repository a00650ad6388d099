/*
 * Sends a request to add a bridged WAN connection on the device identified by id, then reloads
 * that device's raw ACS data. It reads the form's MutableState holders once and turns their
 * current values into one parameter object through buildParamsSimpleCommon. It passes that object
 * and the connection index to viewModel.addWanBridge. The outcome is shown in a Toast, and
 * exceptions are caught here so they do not reach the caller.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun addWanBridgeFromAcsSettings(
    viewModel: MikroTikViewModel,
    id: String,
    wlanIndicesDetected: List<Int>,
    deviceFlat: Map<String, String>,
    ctx: Context,
    connIndex: MutableState<Int>,
    mode: MutableState<String>,
    natEnabled: MutableState<Boolean>,
    ipProtocol: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    vlanEnabled: MutableState<Boolean>,
    vlanId: MutableState<String>,
    service: MutableState<String>,
    customService: MutableState<String>,
    selectedLans: MutableState<Set<String>>,
    selectedWlans: MutableState<Set<String>>
) {
    try {
        // connIndex.value is used twice: once as the target index for addWanBridge, and once as
        // the last argument to buildParamsSimpleCommon.
        val (ok, resp) = viewModel.addWanBridge(
            id,
            connIndex.value,
            buildParamsSimpleCommon(
                mode.value, natEnabled.value, ipProtocol.value,
                username.value, password.value,
                vlanEnabled.value, vlanId.value,
                service.value, customService.value,
                selectedLans.value, selectedWlans.value,
                wlanIndicesDetected, deviceFlat, connIndex.value
            )
        )
        if (ok) Toast.makeText(ctx, "Permintaan tambah WAN (ACS-safe) terkirim", Toast.LENGTH_SHORT).show()
        else Toast.makeText(ctx, "Gagal tambah (ACS-safe): $resp", Toast.LENGTH_SHORT).show()
        // The reload runs whether the add succeeded or failed. Its own exceptions are swallowed,
        // so a failed reload cannot show the outer error Toast after the result Toast.
        try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
    } catch (e: Exception) {
        Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

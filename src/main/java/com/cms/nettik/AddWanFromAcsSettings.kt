/*
 * Sends a request to add a WAN connection on the device identified by id, and picks the view model
 * call based on the current mode. Both branches build the same parameter object from the form's
 * MutableState values through buildParamsSimpleCommon. PPPoE goes to addWanPpp, and every other
 * mode goes to addWanConfig with connTypeArg. Each path shows a Toast built from the returned
 * pair, then reloads the device's raw ACS data, and turns exceptions into an error Toast.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun addWanFromAcsSettings(
    viewModel: MikroTikViewModel,
    id: String,
    wlanIndicesDetected: List<Int>,
    deviceFlat: Map<String, String>,
    ctx: Context,
    connTypeArg: String,
    mode: MutableState<String>,
    connIndex: MutableState<Int>,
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
        // The comparison is exact and case-sensitive, so a mode of "pppoe" goes to the
        // addWanConfig branch.
        if (mode.value == "PPPoE") {
            val (ok, resp) = viewModel.addWanPpp(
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
            if (ok) Toast.makeText(ctx, "Permintaan tambah PPPoE (ACS-safe) terkirim", Toast.LENGTH_SHORT).show()
            else Toast.makeText(ctx, "Gagal tambah PPPoE: $resp", Toast.LENGTH_SHORT).show()
        } else {
            // connTypeArg comes from the caller, not from mode, and is not checked against mode
            // here; the fourth argument is always null.
            val (ok, resp) = viewModel.addWanConfig(
                id,
                connIndex.value,
                connTypeArg,
                null,
                buildParamsSimpleCommon(
                    mode.value, natEnabled.value, ipProtocol.value,
                    username.value, password.value,
                    vlanEnabled.value, vlanId.value,
                    service.value, customService.value,
                    selectedLans.value, selectedWlans.value,
                    wlanIndicesDetected, deviceFlat, connIndex.value
                )
            )
            if (ok) Toast.makeText(ctx, "Permintaan tambah WAN terkirim", Toast.LENGTH_SHORT).show()
            else Toast.makeText(ctx, "Gagal tambah: $resp", Toast.LENGTH_SHORT).show()
        }
        // Runs after either branch, and its exceptions are swallowed.
        try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
    } catch (e: Exception) {
        // If e.message is null, the Toast reads "Error: null".
        Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

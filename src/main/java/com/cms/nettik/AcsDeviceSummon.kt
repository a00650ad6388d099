/*
 * Asks the view model to summon a device, shows the outcome in a short toast, then fetches the
 * device's raw data again.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast

internal suspend fun summonAcsDevice(viewModel: MikroTikViewModel, id: String, ctx: Context) {
    try {
        // res.first marks success, and res.second holds the failure text for the toast.
        val res = viewModel.summonDeviceViaApi(id)
        if (res.first) Toast.makeText(ctx, "Summon submitted", Toast.LENGTH_SHORT).show()
        else Toast.makeText(ctx, "Summon failed: ${res.second}", Toast.LENGTH_SHORT).show()
        // Refresh the device data; a failed refresh is ignored.
        try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
    } catch (e: Exception) {
        Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

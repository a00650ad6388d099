/*
 * Submits an SSID deletion for one device by sending empty "ssid" and "wifiPass" values through
 * the view model. It shows a toast with the outcome, then refetches the device's raw data.
 */
package com.cms.nettik

import kotlinx.coroutines.launch

internal class AcsDeviceScreenDeleteSsidAction(private val topScope: kotlinx.coroutines.CoroutineScope, private val viewModel: MikroTikViewModel, private val id: String, private val ctx: android.content.Context) : Function0<Unit> {
    override operator fun invoke() {
        topScope.launch {
            try {
                val simple = mutableMapOf<String, String>()
                simple["ssid"] = ""
                simple["wifiPass"] = ""
                val (ok, resp) = viewModel.setDeviceParametersForDevice(id, null, simple)
                if (ok) {
                    android.widget.Toast.makeText(ctx, "SSID delete submitted", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    android.widget.Toast.makeText(ctx, "Delete failed: $resp", android.widget.Toast.LENGTH_SHORT).show()
                }
                // The refetch runs whether or not the submit succeeded, and its errors are
                // swallowed so they cannot trigger the outer error toast.
                try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
            } catch (e: Exception) {
                // The error toast is wrapped too, so a failure there is ignored and the coroutine
                // still ends quietly.
                try {
                    android.widget.Toast.makeText(ctx, "Error: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {}
            }
        }
    }
}

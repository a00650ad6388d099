/*
 * Builds an ACS config from the form's current state values, asks the view model to test it,
 * writes a readable outcome into testResult, then clears the testing flag.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

// ============================================================
// Jalankan tes koneksi ACS lalu tampilkan hasil atau pesan error
// ============================================================
internal suspend fun runConnectionTest(
    model: MikroTikViewModel,
    enabled: MutableState<Boolean>,
    host: MutableState<String>,
    port: MutableState<String>,
    protocol: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    testResult: MutableState<String>,
    testing: MutableState<Boolean>
) {
    try {
        // Susun konfigurasi dari nilai state saat ini
        val config = AcsConfig(
            enabled  = enabled.value,
            host     = host.value,
            port     = port.value,
            protocol = protocol.value,
            username = username.value,
            password = password.value
        )
        val (ok, msg) = model.testAcsConnection(config)
        // A failed test with a null message shows as "Failed: unknown".
        testResult.value = if (ok) "Connection OK" else "Failed: ${msg ?: "unknown"}"
    } catch (e: Exception) {
        testResult.value = "Error: ${e.message}"
    }
    // Reached after both success and a caught exception, so the busy flag clears in either case.
    testing.value = false
}

package com.cms.nettik

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// ============================================================
// Jalankan reboot pada perangkat ACS dan tutup dialog konfirmasi
// ============================================================
internal suspend fun runReboot(
    model: MikroTikViewModel,
    detail: AcsDeviceDetail,
    ctx: Context,
    rebooting: MutableState<Boolean>,
    showRebootConfirm: MutableState<Boolean>,
    selected: MutableState<AcsDeviceDetail?>
) {
    // Any exception from rebootDevice lands in the catch, so the finally block always runs and all
    // three states are reset.
    try {
        // resp is read only on failure, and a null resp is shown as Unknown.
        val (ok, resp) = model.rebootDevice(detail.deviceId)
        if (ok) {
            Toast.makeText(ctx, "Reboot command sent", Toast.LENGTH_SHORT).show()
        } else {
            // Tampilkan pesan error yang dikembalikan
            Toast.makeText(ctx, "Gagal: ${resp ?: "Unknown"}", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Tangkap error yang tidak terduga agar dialog tetap tertutup
        // dan pengguna mendapat umpan balik yang jelas
        try { Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_LONG).show() } catch (_: Exception) {}
    } finally {
        // Tutup dua dialog (reboot-confirm dan device-detail) tanpa memedulikan hasil
        // Clearing rebooting here lets the UI leave its busy state on success, failure and
        // exception alike.
        rebooting.value = false
        showRebootConfirm.value = false
        selected.value = null
    }
}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    val client = MikroTikClient()

    // --- EXTEND PPPOE ---
    /**
     * Extend masa aktif PPPoE auto-disconnect dengan memperbarui scheduler.
     */
    fun extendPppSecret(
        sid: String,
        sname: String,
        schId: String,
        startDate: String,
        endDate: String,
        mainProfile: String,
        fupProfile: String,
        masAktif: String,
        gracePeriod: String,
        pppActiveId: String?,
        harga: String,
        onComplete: (() -> Unit)? = null,
    ) = viewModelScope.launch {
        setLoading(true)
        try {
            // 1) (opsional) bersihkan entry PPPoE active
            if (!pppActiveId.isNullOrBlank()) {
                try {
                    // Removing the active session ends the current connection; a failure is
                    // ignored because the session may already be gone.
                    client.execute("/ppp/active/remove", listOf("=.id=${pppActiveId}"))
                } catch (_: Exception) {
                    // Diabaikan
                }
            }

            // 2) Bangun timestamp akhir baru berdasarkan endDate yang dikirim atau durasi
            val newEnd = if (endDate.isNotBlank()) endDate else {
                // If the end date cannot be computed, an empty string goes into the script and the
                // scheduler start date.
                try { PppUtils.computeEndDate(startDate, masAktif) } catch (_: Exception) { "" }
            }

            // 3) Bangun ulang script on-event
            val onevent = PppUtils.buildSchedulerOnevent(
                mainProfile = mainProfile,
                fupProfile = fupProfile,
                gracePeriod = gracePeriod,
                masAktif = masAktif,
                startDate = startDate,
                endDate = newEnd,
                sname = sname,
                harga = harga
            )

            // 4) Update bloki scheduler yang ada dengan tanggal/script baru
            val startDateRouter = try { PppUtils.formatSchedulerStartDate(newEnd) } catch (_: Exception) { newEnd }
            // The scheduler's start date is the new end date, so it next fires on expiry and then
            // every masAktif. A failure here skips the secret updates and goes to the error path.
            client.execute("/system/scheduler/set", listOf(
                "=.id=${schId}",
                "=start-date=${startDateRouter}",
                "=start-time=00:00:00",
                "=interval=${masAktif}",
                "=on-event=${onevent}",
                "=disabled=no",
                "=comment=PPPoE Monitor $sname"
            ))

            // 5) Pastikan pengguna kembali ke profil utama on-router
            try { client.execute("/ppp/secret/set", listOf("=.id=${sid}", "=profile=${mainProfile}", "=comment=", "=disabled=no")) } catch (_: Exception) { }
            // Repeats the update by name so the profile is still restored when the id no longer
            // matches; a failure of either call is ignored, and an empty comment clears the
            // secret's comment.
            try { client.execute("/ppp/secret/set", listOf("=name=${sname}", "=profile=${mainProfile}", "=comment=", "=disabled=no")) } catch (_: Exception) { }

            // 6) Refresh UI state (PPPoE + active sessions)
            fetchPPPoEUsers()
            // Active sessions are refetched because one may have just been removed.
            fetchActiveUsers()
            setLoading(false)
            try { onComplete?.invoke() } catch (_: Exception) { }
        } catch (e: Exception) {
            setLoading(false)
            setErrorMessage(e.message)
            // onComplete runs on success and failure alike, and its own exceptions are swallowed.
            try { onComplete?.invoke() } catch (_: Exception) { }
        }
    }

    /**
     * Ganti paket/harga PPPoE tanpa menyentuh profil aktif atau endDate.
     * - Tanggal mulai/berakhir dipertahankan sebagaimana yang tersimpan.
     * - On-event scheduler dibangun ulang sesuai parameter paket baru.
     */
    fun changePricePppSecret(
        sname: String,
        schId: String,
        startDate: String,
        endDate: String,
        mainProfile: String,
        fupProfile: String,
        masAktif: String,
        gracePeriod: String,
        harga: String
    ) = viewModelScope.launch {
        setLoading(true)
        try {
            val onevent = PppUtils.buildSchedulerOnevent(
                mainProfile = mainProfile,
                fupProfile = fupProfile,
                gracePeriod = gracePeriod,
                masAktif = masAktif,
                startDate = startDate,
                endDate = endDate,
                sname = sname,
                harga = harga
            )

            // Keeps the stored start date rather than the end date; no interval is sent, so the
            // scheduler's existing interval stays.
            val startDateRouter = try { PppUtils.formatSchedulerStartDate(startDate) } catch (_: Exception) { startDate }
            client.execute(
                "/system/scheduler/set",
                listOf(
                    "=.id=${schId}",
                    "=start-date=${startDateRouter}",
                    "=start-time=00:00:00",
                    "=on-event=${onevent}",
                    "=disabled=no",
                    "=comment=PPPoE Monitor $sname"
                )
            )

            // Refresh daftar pengguna
            fetchPPPoEUsers()
            setLoading(false)
        } catch (e: Exception) {
            setLoading(false)
            setErrorMessage(e.message)
        }
    }

    fun editPPPoESecret(id: String, n: String, p: String, pr: String, c: String) = viewModelScope.launch {
        setLoading(true)
        client.execute("/ppp/secret/set", listOf("=.id=$id", "=name=$n", "=password=$p", "=profile=$pr", "=comment="))
        fetchPPPoEUsers()
        setLoading(false)
    }

}

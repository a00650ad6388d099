package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    internal val client = MikroTikClient()

    // Hotspot delete-progress state, read by deleteHotspotUsersByComment below.
    private lateinit var _hotspotDeleteProgress: MutableStateFlow<Int>
    private lateinit var _hotspotDeleteTotal: MutableStateFlow<Int>
    private lateinit var _hotspotDeleteComplete: MutableSharedFlow<String>

    // Removes every hotspot user whose trimmed comment equals the given one, reports the outcome,
    // and resets the deletion state afterwards.
    fun deleteHotspotUsersByComment(comment: String): Job {
        return viewModelScope.launch {
            setLoading(true)
            try {
                val all = client.execute("/ip/hotspot/user/print") as List<Map<String, Any?>>
                // Exact, case-sensitive match on the trimmed comment
                val targets = all.filter { (it["comment"] as String?)?.trim() == comment.trim() }
                if (targets.isEmpty()) {
                    try { _hotspotDeleteComplete.emit("Tidak ditemukan user dengan komentar: $comment") } catch (_: Exception) {}
                    return@launch
                }
                _hotspotDeleteProgress.value = 0
                // The total is set before the deleting flag is raised, so observers never see the
                // flag with a stale total.
                _hotspotDeleteTotal.value = targets.size
                setDeletingHotspot(true)
                var ok = 0
                var fail = 0
                targets.forEach { m ->
                    val id = (m[".id"] as String?) ?: ""
                    // A row without an id is counted as a failure and no remove is sent for it.
                    if (id.isBlank()) { fail++; return@forEach }
                    // Progress counts only successful removals, so it can stop below the total:
                    // with 5 targets and 1 failed remove, it ends at 4 of 5.
                    try { client.execute("/ip/hotspot/user/remove", listOf("=.id=$id")); ok++; _hotspotDeleteProgress.value = ok } catch (_: Exception) { fail++ }
                }
                // Refresh list
                fetchHotspotUsers()
                val message = if (fail == 0) "Hapus selesai: $ok berhasil." else "Hapus selesai: $ok berhasil, $fail gagal."
                try { _hotspotDeleteComplete.emit(message) } catch (_: Exception) {}
            } catch (e: Exception) {
                setErrorMessage(e.message)
                try { _hotspotDeleteComplete.emit("Hapus gagal: ${e.message}") } catch (_: Exception) {}
            } finally {
                setDeletingHotspot(false)
                // This runs even on the early return when nothing matches, so the counters are
                // cleared and the deleting flag is turned off even though it was never set.
                _hotspotDeleteProgress.value = 0; _hotspotDeleteTotal.value = 0
                setLoading(false)
            }
        }
    }

}

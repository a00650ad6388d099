package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    private val client = MikroTikClient()
    // Client instance used to talk to the MikroTik device

    /**
     * Deletes a PPPoE secret (by id).
     * Also attempts to remove its scheduler entry.
     */
    fun deletePPPoESecret(id: String) = viewModelScope.launch {
        setLoading(true)
        try {
            // Find username by id
            val secrets = client.execute("/ppp/secret/print") as List<Map<String, String>>
            // Read the name before removing, since the secret is gone afterwards; an unknown id
            // leaves the name empty.
            val sec = secrets.firstOrNull { it[".id"] == id }
            val name = sec?.get("name") ?: ""
            client.execute("/ppp/secret/remove", listOf("=.id=$id"))

            // Also try to remove scheduler entry
            try {
                // An empty name skips scheduler cleanup, though the remove call has still been
                // sent.
                if (name.isNotBlank()) {
                    getSchedulerForName(name)?.let { sched ->
                        client.execute("/system/scheduler/remove", listOf("=.id=${sched.id}"))
                    }
                }
            } catch (e: Exception) {
                // Not fatal; the secret itself is already removed.
            }

            // Only reached if the remove succeeded; otherwise the error is shown and the list is
            // not refreshed.
            fetchPPPoEUsers()
        } catch (e: Exception) {
            setErrorMessage(e.message)
        } finally {
            // Clears loading on success and failure alike.
            setLoading(false)
        }
    }

    /**
     * Enable/disable PPPoE secret (by id).
     *
     * Only the secret's disabled flag is changed here; the scheduler entry is left as it is.
     */
    fun setPppSecretDisabled(id: String, disabled: Boolean) = viewModelScope.launch {
        setLoading(true)
        try {
            client.execute("/ppp/secret/set", listOf("=.id=$id", "=disabled=${if (disabled) "yes" else "no"}"))
            fetchPPPoEUsers()
        } catch (e: Exception) {
            setErrorMessage(e.message)
        } finally {
            setLoading(false)
        }
    }
}

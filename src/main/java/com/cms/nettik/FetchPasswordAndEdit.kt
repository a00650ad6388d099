/*
 * Opens the editor for a PPP secret with its fetched password filled in; a blank password or any
 * exception opens it with the user unchanged.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

internal suspend fun fetchPasswordAndEdit(
    viewModel: MikroTikViewModel,
    s: PPPoEUser,
    editingSec: MutableState<PPPoEUser?>,
) {
    try {
        val pw = viewModel.fetchPppSecretPassword(s.id)
        editingSec.value = if (pw.isBlank()) s else s.copy(password = pw)
    } catch (e: Exception) {
        editingSec.value = s
    }
}

/*
 * Callback that sets selectedActive to the captured active session, replacing the previous
 * selection.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

private class SetSelectedActive(
    private val active: ActiveUser,
    private val selectedActive: MutableState<ActiveUser?>,
) : () -> Unit {
    override fun invoke() {
        selectedActive.value = active
    }

}

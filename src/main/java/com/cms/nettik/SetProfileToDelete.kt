/*
 * Callback that stores the captured profile in profToDelete on each call, overwriting any value
 * set earlier.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

private class SetProfileToDelete(
    private val profile: MikroTikProfile,
    private val profToDelete: MutableState<MikroTikProfile?>,
) : () -> Unit {
    override fun invoke() {
        profToDelete.value = profile
    }

}

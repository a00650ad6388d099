/*
 * Callback that puts the captured profile into editingProf, replacing whatever profile it held
 * before.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

private class SetEditingProfile(
    private val profile: MikroTikProfile,
    private val editingProf: MutableState<MikroTikProfile?>,
) : () -> Unit {
    override fun invoke() {
        editingProf.value = profile
    }

}

/*
 * Behaves exactly like ProfileEditRequest: invoking it passes profile and state to setEditingProf.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class ProfileEditRequestOther(
    private val profile: MikroTikProfile,
    private val editingProf: MutableState<MikroTikProfile?>,
) : () -> Unit { override fun invoke() { setEditingProf(editingProf, profile) } }

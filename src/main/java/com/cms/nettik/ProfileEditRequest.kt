/*
 * Invoking it passes the captured profile and editing state to setEditingProf, nothing else.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class ProfileEditRequest(
    private val profile: MikroTikProfile,
    private val editingProf: MutableState<MikroTikProfile?>,
) : () -> Unit { override fun invoke() { setEditingProf(editingProf, profile) } }

/*
 * Invoking it passes the captured profile and delete state to setProfToDelete, nothing else.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class ProfileDeleteRequest(
    private val profile: MikroTikProfile,
    private val profToDelete: MutableState<MikroTikProfile?>,
) : () -> Unit { override fun invoke() { setProfToDelete(profToDelete, profile) } }

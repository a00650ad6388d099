/*
 * Invoking it passes the captured user and delete state to setUserToDelete.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class UserDeleteRequest(
    private val user: HotspotUser,
    private val userToDelete: MutableState<HotspotUser?>,
) : () -> Unit { override fun invoke() { setUserToDelete(userToDelete, user) } }

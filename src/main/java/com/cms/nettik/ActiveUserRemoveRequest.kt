/*
 * Invoking it passes the captured active user and removal state to setActiveToRemove.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class ActiveUserRemoveRequest(
    private val activeUser: ActiveUser,
    private val activeToRemove: MutableState<ActiveUser?>,
) : () -> Unit { override fun invoke() { setActiveToRemove(activeToRemove, activeUser) } }

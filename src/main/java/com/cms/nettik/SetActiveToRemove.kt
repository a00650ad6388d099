/*
 * Callback that sets activeToRemove to the captured active session each time it is invoked.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

internal class SetActiveToRemove(
    private val active: ActiveUser,
    private val activeToRemove: MutableState<ActiveUser?>,
) : () -> Unit {
    override fun invoke() {
        activeToRemove.value = active
    }

}

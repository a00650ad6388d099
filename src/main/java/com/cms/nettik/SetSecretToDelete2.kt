/*
 * Callback that writes the captured PPPoEUser into secToDelete each time it runs.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

private class SetSecretToDelete2(
    private val s: PPPoEUser,
    private val secToDelete: MutableState<PPPoEUser?>,
) : () -> Unit {
    override fun invoke() {
        secToDelete.value = s
    }

}

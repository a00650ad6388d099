/*
 * Callback that writes the captured PPPoEUser into selectedSecret on each call, overwriting the
 * earlier selection.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

private class SelectSecretAction2(
    private val s: PPPoEUser,
    private val selectedSecret: MutableState<PPPoEUser?>,
) : () -> Unit {
    override fun invoke() {
        selectedSecret.value = s
    }

}

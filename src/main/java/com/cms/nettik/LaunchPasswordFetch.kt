/*
 * Wraps the password fetch as a plain no-argument callback, so a click handler can start it in the
 * given scope.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchPasswordFetch(
    private val scope: CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val s: PPPoEUser,
    private val editingSec: MutableState<PPPoEUser?>,
) : () -> Unit {
    /**
     * Returns at once; editingSec changes only later, when the launched coroutine finishes.
     */
    override fun invoke() {
        scope.launch { fetchPasswordAndEdit(viewModel, s, editingSec) }
    }

}

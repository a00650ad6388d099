/*
 * Private callback that launches fetchPasswordAndEditCopy in the supplied scope, so editingSec is
 * filled asynchronously after the password request returns.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LaunchPasswordFetchCopy(
    private val scope: CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val s: PPPoEUser,
    private val editingSec: MutableState<PPPoEUser?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { fetchPasswordAndEditCopy(viewModel, s, editingSec) }
    }

}

/*
 * Suspending wrapper whose fetch simply awaits the view model's fetchActiveUsers.
 */
package com.cms.nettik

class ActiveUsersFetch(
    private val viewModel: MikroTikViewModel,
) { suspend fun fetch() { viewModel.fetchActiveUsers() } }

/*
 * Suspending wrapper whose fetch just awaits the view model's fetchProfiles.
 */
package com.cms.nettik

class ProfilesFetch(
    private val viewModel: MikroTikViewModel,
) { suspend fun fetch() { viewModel.fetchProfiles() } }

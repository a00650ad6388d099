/*
 * Suspending wrapper whose fetch just awaits the view model's fetchHotspotCookies.
 */
package com.cms.nettik

class HotspotCookiesFetch(
    private val viewModel: MikroTikViewModel,
) { suspend fun fetch() { viewModel.fetchHotspotCookies() } }

/*
 * Invoking it passes the captured cookie and selection state to setSelectedCookie, nothing more.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class CookieSelector(
    private val cookie: HotspotCookie,
    private val selectedCookie: MutableState<HotspotCookie?>,
) : () -> Unit { override fun invoke() { setSelectedCookie(selectedCookie, cookie) } }

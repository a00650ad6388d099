/*
 * Invoking it passes the captured cookie and its delete state to setCookieToDelete.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class CookieDeleteRequest(
    private val cookie: HotspotCookie,
    private val cookieToDelete: MutableState<HotspotCookie?>,
) : () -> Unit { override fun invoke() { setCookieToDelete(cookieToDelete, cookie) } }

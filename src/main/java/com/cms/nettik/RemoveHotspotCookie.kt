package com.cms.nettik

suspend fun MikroTikViewModel.removeHotspotCookie(id: String) {
    if (id.isBlank()) return
    isLoading = true
    try {
        client.execute("/ip/hotspot/cookie/remove", listOf("=.id=$id"))
    } catch (_: Exception) { /* ignore */ }
    // refresh cookie list after removal, even if the removal failed
    try { fetchHotspotCookies() } catch (_: Exception) { /* ignore */ }
    // Reached even when removal or refresh fails, so loading is cleared.
    isLoading = false
}

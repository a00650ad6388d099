package com.cms.nettik

/**
 * Remove all hotspot USERS whose comment exactly matches the provided string.
 */
suspend fun MikroTikViewModel.removeHotspotUsersByComment(comment: String) {
    if (comment.isBlank()) return
    isLoading = true
    try {
        // Only the cached user list is matched, so users not yet fetched are not removed.
        val matches = _hotspotUsers.value.filter { it.comment == comment }
        matches.forEach { usr ->
            try {
                // One failed removal does not stop the rest.
                client.execute("/ip/hotspot/user/remove", listOf("=.id=${usr.id}"))
            } catch (_: Exception) { /* skip this user */ }
        }
        // refresh list
        try { fetchHotspotUsers() } catch (_: Exception) { /* swallow */ }
    } catch (_: Exception) {
        // ignore
    }
    isLoading = false
}

/*
 * Calls onRefresh once on the caller's coroutine and returns; the body has no suspension point.
 */
package com.cms.nettik

internal suspend fun oltCardRefresh(onRefresh: () -> Unit) {
    onRefresh()
}

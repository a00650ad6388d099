/*
 * Click action that passes Pair(ssid, ssid) to setEditSsid. Implementing Function0<Unit> lets an
 * instance serve directly as a no-argument callback.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

import kotlin.Pair

class SsidEditAction(
    private val ssid: String,
    private val editSsid: MutableState<Pair<String, String>?>
) : Function0<Unit> {
    override fun invoke() {
        setEditSsid(editSsid, Pair(ssid, ssid))
    }
}

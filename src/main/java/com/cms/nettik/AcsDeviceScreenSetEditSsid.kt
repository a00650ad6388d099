/*
 * Starts an SSID edit by storing the given SSID as both halves of the pair in the shared edit
 * state.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

internal class AcsDeviceScreenSetEditSsid(private val ssid: String, private val editSsidState: MutableState<Pair<String, String>?>) : Function0<Unit> {
    override operator fun invoke() {
        editSsidState.value = Pair(ssid, ssid)
    }
}

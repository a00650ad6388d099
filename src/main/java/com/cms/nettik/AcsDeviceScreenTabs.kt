/*
 * Draws two tab pills, WAN and SSID, each showing how many items its list holds; clicking a pill
 * writes that pill's index into the shared tabIndex state.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AcsDeviceScreenTabs(
    wanEntries: List<AcsDeviceScreen.WanEntry>,
    ssidList: List<String>,
    tabIndex: MutableState<Int>
) {
    // Index 0 means WAN and 1 means SSID, so the selected flag is true only for the pill whose
    // index matches tabIndex.
    TabPill("WAN", Icons.Rounded.Router, wanEntries.size, tabIndex.value == 0) { tabIndex.value = 0 }
    Spacer(Modifier.width(6.dp))
    TabPill("SSID", Icons.Rounded.Wifi, ssidList.size, tabIndex.value == 1) { tabIndex.value = 1 }
}

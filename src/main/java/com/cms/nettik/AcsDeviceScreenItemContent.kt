/*
 * Draws the NAT and interface-binding controls for one lazy-list item, reading and writing
 * selection state that the caller owns. The NAT checkbox writes the state holder directly. LAN and
 * WLAN checkboxes go through helpers that swap in a new set on each toggle. The LAN choices always
 * include LAN1 to LAN4 unless an existing name already covers that number. WLAN choices appear
 * only when indices were detected, and they are kept as decimal strings.
 */
package com.cms.nettik

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable content for NAT and interface bindings
@Composable
internal fun LazyItemScope.AcsDeviceScreenItemContent(
    lanInterfaces: List<String>,
    wlanIndicesDetected: List<Int>,
    natEnabled: MutableState<Boolean>,
    selectedLans: MutableState<Set<String>>,
    selectedWlans: MutableState<Set<String>>
) {
    Column {
        // NAT
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = natEnabled.value,
                onCheckedChange = { natEnabled.value = it }
            )
            Spacer(Modifier.width(8.dp))
            Text("NAT Enabled")
        }

        Spacer(Modifier.height(6.dp))
        Text(
            "Bind LAN Interfaces",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            fontSize = 12.sp
        )

        // Ensure we present at least LAN1..LAN4 (in numeric order), while preserving order and de-duplicating.
        val effectiveLanInterfaces = remember(lanInterfaces) {
            // Wrapped in remember keyed on lanInterfaces, so the padded list is rebuilt only when
            // the input list changes. Missing tokens are appended after the given names, not
            // sorted into them.
            val set = lanInterfaces.toMutableList()
            for (i in 1..4) {
                val token = "LAN$i"
                // Any name that contains the digit counts as present. For example, ["eth0","LAN3"]
                // becomes ["eth0","LAN3","LAN1","LAN2","LAN4"]. But "eth1" would stop LAN1 from
                // being added, and "LAN12" would stop both LAN1 and LAN2.
                if (set.none { it.contains(i.toString()) || it.equals(token, ignoreCase = true) }) {
                    set.add(token)
                }
            }
            // Remove any accidental duplicates while preserving the original order
            set.distinct()
        }

        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp),
            verticalAlignment = Alignment.Top
        ) {
            effectiveLanInterfaces.forEach { li ->
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checked state comes from membership in the selected set, so a name that is
                    // not in effectiveLanInterfaces can stay selected without any checkbox showing
                    // it.
                    Checkbox(
                        checked = selectedLans.value.contains(li),
                        onCheckedChange = { toggleLan(li, selectedLans, it) }
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(li)
                }
            }
        }

        // With no detected indices, the whole WLAN heading and row are skipped, but selectedWlans
        // is left untouched.
        if (wlanIndicesDetected.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Bind WLAN Indices",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp),
                verticalAlignment = Alignment.Top
            ) {
                wlanIndicesDetected.forEach { w ->
                    Row(
                        modifier = Modifier.padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Membership is tested on the index as a string, matching how toggleWlan
                        // stores it.
                        Checkbox(
                            checked = selectedWlans.value.contains(w.toString()),
                            onCheckedChange = { toggleWlan(w, selectedWlans, it) }
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("WLAN$w")
                    }
                }
            }
        }
    }
}

// Toggle helpers
private fun toggleLan(li: String, selectedLans: MutableState<Set<String>>, checked: Boolean) {
    // Copies the current set and assigns the edited copy back instead of changing the set in
    // place. Only the new assignment notifies readers of the state holder.
    val s = selectedLans.value.toMutableSet()
    if (checked) s.add(li) else s.remove(li)
    selectedLans.value = s
}

private fun toggleWlan(w: Int, selectedWlans: MutableState<Set<String>>, checked: Boolean) {
    // Converting the index to a string keeps WLAN selections in the same Set<String> form as LAN
    // names, so 2 is stored as "2".
    val s = selectedWlans.value.toMutableSet()
    val token = w.toString()
    if (checked) s.add(token) else s.remove(token)
    selectedWlans.value = s
}

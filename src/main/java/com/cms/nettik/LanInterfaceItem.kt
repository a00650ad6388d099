/*
 * Shows a labelled, horizontally scrolling row of checkboxes for choosing LAN interfaces and
 * writes the choice back into a set state that the caller supplies. The options are the given
 * interface names plus any missing LAN1 to LAN4 entries, and each checkbox both reads and replaces
 * that shared set.
 */
package com.cms.nettik

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

internal class LanInterfaceItem(
    private val lanInterfaces: List<String>,
    private val selectedLans: MutableState<Set<String>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Bind LAN Interfaces", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f))
            // Known interfaces plus LAN1..LAN4 for any number not already covered
            val lanList = remember(lanInterfaces) {
                val list = mutableListOf<String>()
                list.addAll(lanInterfaces)
                for (i in 1..4) {
                    val name = "LAN$i"
                    // The digit test is a plain substring match, so an existing name such as
                    // "LAN10" or "eth1" contains "1" and stops LAN1 from being added.
                    if (list.none { it.contains(i.toString()) || it.equals(name, ignoreCase = true) }) {
                        list.add(name)
                    }
                }
                // Removes repeats already present in lanInterfaces and keeps the first occurrence
                // of each.
                list.distinct()
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                lanList.forEach { lanInterface ->
                    Row(
                        modifier = Modifier.padding(end = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Reading the state here during composition makes this checkbox recompose
                        // whenever the set changes.
                        val isChecked = selectedLans.value.contains(lanInterface)
                        // Each toggle assigns a new set instead of mutating the old one, so the
                        // state registers the change; selected names not shown in lanList stay in
                        // the set.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = { checked -> selectedLans.value = if (checked) selectedLans.value + lanInterface else selectedLans.value - lanInterface }
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(lanInterface)
                    }
                }
            }
        }
    }
}

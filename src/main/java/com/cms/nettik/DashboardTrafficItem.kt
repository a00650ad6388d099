/*
 * Renders one lazy-list dashboard row that picks a network interface and shows its traffic. A
 * header holds a label and a chip with the current interface name, or a placeholder. The chip
 * opens a dropdown built from stats, and choosing an entry calls viewModel.setSelectedInterface.
 * The open or closed flag is local remembered state: a chip click sets it and a dismiss or pick
 * clears it. Below the header, CompactTrafficCard draws the traffic argument, so the chip and card
 * change only when the caller passes a new traffic value.
 */
package com.cms.nettik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.DashboardTrafficItem(traffic: InterfaceTraffic?, stats: State<DashboardStats>, viewModel: MikroTikViewModel) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f lets the label take all spare width, which pushes the chip to the
            // row's right end.
            Text("TRAFFIC MONITOR", modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
            // This flag is held by remember inside a lazy item, so it lasts across recompositions
            // but is lost if the item leaves composition, for example when scrolled away.
            var expanded by remember { mutableStateOf(false) }
            // Wrapping the chip and menu in one Box makes the DropdownMenu open anchored at the
            // chip's position.
            Box(contentAlignment = Alignment.TopStart) {
                SuggestionChip(
                    onClick = { expanded = true },
                    label = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A null traffic shows the gray "Select..." prompt instead of a name,
                            // and the chip stays clickable either way.
                            if (traffic != null) {
                                Text(traffic.name, color = Color.White, fontSize = 11.sp)
                            } else {
                                Text("Select...", color = Color.Gray, fontSize = 11.sp)
                            }
                        }
                    },
                    modifier = Modifier.height(24.dp),
                    icon = {
                        Icon(Icons.Default.ArrowDropDown, null, tint = Color.Gray, modifier = Modifier.size(18.dp))
                    },
                    shape = RoundedCornerShape(6.dp)
                )
                // The menu is shown only while expanded is true, and onDismissRequest handles
                // outside taps or back presses.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.background(MaterialTheme.colorScheme.surface)
                ) {
                    // The menu lists stats.value.traffic as read at composition, so an
                    // empty list opens an empty menu. Picking an item passes its name to
                    // setSelectedInterface and closes the menu. The chip and card come from the
                    // traffic argument, not from this list.
                    stats.value.traffic.forEach { iface ->
                        DropdownMenuItem(
                            leadingIcon = { 
                                val color = if (iface.isRunning) CyanAccent else Gray
                                Icon(Icons.Default.NetworkCheck, null, tint = color, modifier = Modifier.size(14.dp)) 
                            },
                            text = { 
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // A disabled interface's name is drawn gray, otherwise white,
                                    // regardless of whether it is running.
                                    Text(iface.name, color = if (iface.disabled) Gray else Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                    Spacer(Modifier.width(8.dp))
                                    // The disabled flag is checked before isRunning, so a disabled
                                    // interface that is also running gets the gray badge rather
                                    // than green; only an enabled, non-running one gets red.
                                    val statusColor = if (iface.disabled) Color.Gray.copy(alpha=0.1f) else if (iface.isRunning) Green.copy(alpha=0.1f) else Red.copy(alpha=0.1f)
                                    val statusTextColor = if (iface.disabled) Color.Gray else if (iface.isRunning) Green else Red
                                    // Same precedence as the colors: disabled gives "OFF", enabled
                                    // and running gives "UP", enabled and not running gives
                                    // "DOWN".
                                    val statusText = if (iface.disabled) "OFF" else if (iface.isRunning) "UP" else "DOWN"
                                    // The badge background is the status color at 10% alpha, so
                                    // the same hue appears faint behind the full-strength text.
                                    Surface(color = statusColor, shape = RoundedCornerShape(4.dp)) {
                                        Text(statusText, color = statusTextColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
                                    }
                                }
                            },
                            onClick = { viewModel.setSelectedInterface(iface.name); expanded = false }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // With no selected traffic only the header is drawn; the spacer above still adds its 4 dp
        // gap.
        if (traffic != null) CompactTrafficCard(traffic)
    }
}

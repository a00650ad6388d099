/*
 * Draws one PON entry inside a card column: a header with the PON's name, offline count, ONU
 * count, a small spinner while that PON is loading for the given OLT, and a toggle button.
 * Expansion is driven by the shared expandedPon state, which holds a raw index as a string. When
 * it matches this PON, the ONU list is shown, and each ONU's received power is colored by signal
 * band. The click handler comes from ponToggleAction, and the button icon comes from
 * PonIconContent.
 */
package com.cms.nettik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/* ============================================================
   PON CARD CONTENT
   ============================================================ */

@Composable
internal fun ColumnScope.PonCardContent(
    pon: Pon,
    oltId: String,
    scope: CoroutineScope,
    model: MikroTikViewModel,
    ponLoadingMap: State<Map<String, Map<Int, Boolean>>>,
    snmpProgress: State<Map<String, MikroTikViewModel.SnmpProgress>>,
    expandedPon: MutableState<String?>
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to the index, so a nameless PON with index 3 shows "PON
                // 3".
                val name = if (pon.name.isBlank()) "PON ${pon.index}" else pon.name
                Text(name, fontWeight = FontWeight.SemiBold)
                Text("Offline: ${pon.offline} • ONUs: ${pon.onuList.size}", color = Color.Gray, fontSize = 12.sp)
            }

            // Both a missing OLT entry and a missing rawIndex key count as not loading, so no
            // spinner appears.
            val isPonLoading = ponLoadingMap.value[oltId]?.get(pon.rawIndex) ?: false
            val progress = snmpProgress.value[oltId]
            if (isPonLoading) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            }
            // The handler is rebuilt only when pon, scope, model or oltId change, so ordinary
            // recompositions reuse the same lambda.
            val onToggle = remember(pon, scope, model, oltId) { ponToggleAction(pon, scope, expandedPon, model, oltId) }
            IconButton(onClick = { onToggle() }) {
                PonIconContent(pon, expandedPon)
            }
        }

        // Because expandedPon holds a single string, at most one rawIndex among the cards sharing
        // it can match and be expanded at a time.
        if (expandedPon.value == pon.rawIndex.toString()) {
            Spacer(modifier = Modifier.height(8.dp))
            if (pon.onuList.isEmpty()) {
                Text("No ONUs found for this PON.", color = Color.Gray)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (onu in pon.onuList) {
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // ONUs without a serial are labelled by their id instead.
                                val displaySerial = if (onu.serial.isBlank()) onu.id else onu.serial
                                Text(displaySerial, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                Text("Status: ${onu.status}", color = Color.Gray, fontSize = 11.sp)
                            }
                            // A blank power reading is shown as "-", which fails to parse below
                            // and therefore takes the gray color.
                            val rxStr = onu.rxPower.ifBlank { "-" }
                            val numeric = try {
                                // Spaces and the dBm unit are stripped and a decimal comma becomes
                                // a point, so "-23,5 dBm" parses to -23.5.
                                rxStr.replace(" ", "").replace("dBm", "").replace(",", ".").toFloatOrNull()
                            } catch (_: Exception) { null }
                            // Bands are tested from lowest upward: -28 or below is red, above -28
                            // up to -22 is orange (so -23.5 is orange), above -22 up to -10 is
                            // green, and anything above -10, such as -5, is cyan.
                            val color = when {
                                numeric == null -> Color.Gray
                                numeric <= -28f -> Red
                                numeric <= -22f -> Color(0xFFFFA500)
                                numeric <= -10f -> Green
                                else -> CyanAccent
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.size(8.dp).background(color = color, shape = CircleShape))
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(rxStr, color = color, fontSize = 11.sp)
                            }
                        }
                        // A divider follows every ONU row, including the last one.
                        Divider()
                    }
                }
            }
        }
    }
}

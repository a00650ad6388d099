/*
 * Renders the body of one device card into the caller's column. A left column shows the device id,
 * the serial and three chips for PON mode, RX power and PPPoE username. A right column shows
 * online status and a select button. The only effect is the button click, which writes this card's
 * detail into the caller-owned selected state.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AcsDeviceCardContent(detail: AcsDeviceDetail, selected: androidx.compose.runtime.MutableState<AcsDeviceDetail?>) {
    Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // weight(1f) gives the left column all width left over after the right column is measured,
        // so long text cannot push the status or button off the card.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = detail.deviceId, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(4.dp))
            // ifBlank turns an empty or whitespace-only serial into a dash.
            val serial = detail.serial.ifBlank { "-" }
            Text(text = serial, style = MaterialTheme.typography.bodySmall, maxLines = 1, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
            Spacer(modifier = Modifier.height(6.dp))
            // Each chip value falls back to a dash the same way, so an rxPower of "" shows as "-".
            val mode = detail.ponMode.ifBlank { "-" }
            val power = detail.rxPower.ifBlank { "-" }
            val pppoe = detail.pppoeUsername.ifBlank { "-" }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                InfoChip(mode)
                InfoChip(power)
                InfoChip(pppoe)
            }
        }
        Column(
            horizontalAlignment = Alignment.End
        ) {
            val statusText = if (detail.isOnline) "Online" else "Offline"
            // Online uses a fixed ARGB green, while offline uses the theme's onSurface colour at
            // 60% alpha and so follows the active colour scheme.
            val statusColor = if (detail.isOnline) Color(0xFF10B981) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            Text(text = statusText, color = statusColor, style = MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Keyed on detail, the lambda is reused across recompositions and rebuilt only
                // when detail changes, so a click always stores the currently shown detail.
                val click = remember(detail) { { selected.value = detail } }
                TextButton(onClick = click, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { SelectDeviceButtonContent() }
            }
        }
    }
}

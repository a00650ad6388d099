/*
 * Draws the tinted action icon that CompactStatCardSurface places inside its 36 dp transparent
 * circle.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun CompactStatCardActionIcon(actionIcon: ImageVector, actionTint: Color) {
    // Padding is applied before size, so the padded icon is 18 + 2×6 = 30 dp, smaller than that 36
    // dp circle.
    Icon(
        actionIcon,
        contentDescription = null,
        modifier = Modifier
            .padding(6.dp)
            .size(18.dp),
        tint = actionTint
    )
}

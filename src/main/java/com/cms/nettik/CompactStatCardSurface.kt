/*
 * Frames the stat-card action icon in a 36 dp circular surface with a transparent fill, so only
 * the icon's tint is visible.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun CompactStatCardSurface(actionIcon: ImageVector, actionTint: Color) {
    // The surface clips its content to CircleShape, so any part of the icon outside the circle is
    // not drawn.
    Surface(
        modifier = Modifier.size(36.dp),
        shape = CircleShape,
        color = Color.Transparent
    ) {
        CompactStatCardActionIcon(actionIcon = actionIcon, actionTint = actionTint)
    }
}

/*
 * Draws a decorative icon 22 dp across in the caller's tint, with no content description.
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
internal fun CompactSessionCardIcon(vector: ImageVector, tint: Color) {
    // Padding is applied before size, so the icon's layout box is 22 + 2×12 = 46 dp square.
    Icon(
        vector,
        contentDescription = null,
        modifier = Modifier
            .padding(12.dp)
            .size(22.dp),
        tint = tint
    )
}

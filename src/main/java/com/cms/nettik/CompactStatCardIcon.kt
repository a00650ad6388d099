/*
 * Draws a decorative tinted icon 18 dp across, and is visible only within this file.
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
private fun CompactStatCardIcon(vector: ImageVector, tint: Color) {
    // Padding is applied before size, so the icon's box is 18 + 2×8 = 34 dp, and the null
    // description hides it from accessibility services.
    Icon(
        vector,
        contentDescription = null,
        modifier = Modifier
            .padding(8.dp)
            .size(18.dp),
        tint = tint
    )
}

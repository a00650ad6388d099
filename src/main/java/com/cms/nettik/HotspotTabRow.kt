/*
 * Draws a row of evenly spaced tabs, each an icon over a label, from a list of (icon, label,
 * color) triples. Selection lives in the caller's tabIndex state. Tapping a tab writes its index
 * there and resets the shared page state to 1, and the row then redraws with the new tab
 * highlighted.
 */
package com.cms.nettik

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HotspotTabRow(
    tabs: List<Triple<ImageVector, String, Color>>,
    tabIndex: MutableIntState,
    page: MutableIntState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab's position in the list is its index, so reordering the list changes which index
        // each tab writes.
        tabs.forEachIndexed { i, (icon, label, color) ->
            val selected = tabIndex.intValue == i
            // The selected tab uses its own color and the others use the theme's onSurface at 60%
            // opacity. For example, with tabIndex 2 only the third tab is colored.
            val tint = if (selected) color else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

            Column(
                modifier = Modifier
                    .clickable {
                        // Switching tabs always goes back to the first page
                        tabIndex.intValue = i
                        page.intValue = 1
                    }
                    .padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label is both the icon's content description and the text below it, and both
                // are drawn in the same tint.
                Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.height(2.dp))
                Text(label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Draws an evenly spaced strip of tappable icon-and-label tiles from pTabs. Taps write the choice
 * back into the two caller-owned states, which the caller then reads.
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

/**
 * Row of tabs, each an icon over its label. The selected tab uses its own colour;
 * tapping a tab selects it and resets the page to 1.
 */
@Composable
internal fun PPPoEScreenTabContent(
    pTabs: List<Triple<ImageVector, String, Color>>,
    tabIndex: MutableIntState,
    page: MutableIntState,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each Triple is split into icon, label and tint, and its list position is the tab's
        // identity, so reordering pTabs changes which tab tabIndex selects.
        pTabs.forEachIndexed { index, (icon, label, tint) ->
            val sel = tabIndex.intValue == index
            // Unselected tiles use onSurface at 60% alpha instead of their own colour; with
            // tabIndex 1, only the second tile shows its Color.
            val tileTint = if (sel) tint else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            // clickable comes before padding, so the 6dp side padding is part of the tap area.
            Column(
                modifier = Modifier
                    .clickable {
                        tabIndex.intValue = index
                        // The page goes back to 1 even when the tab that is already selected is
                        // tapped again.
                        page.intValue = 1
                    }
                    .padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label doubles as the icon's content description.
                Icon(icon, label, Modifier.size(20.dp), tileTint)
                Spacer(Modifier.height(2.dp))
                Text(label, color = tileTint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

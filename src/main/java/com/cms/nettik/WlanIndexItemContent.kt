/*
 * Renders a labeled, horizontally scrolling row of checkboxes, one per detected WLAN index, for
 * choosing which ones to bind. The selection lives in a caller-owned MutableState that holds index
 * strings. Each box reads that state to decide whether it is checked, and each toggle replaces the
 * whole set. Indices are turned into strings with toString both when reading and when writing, so
 * the two sides always match.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Duplicate indices in wlanIndicesDetected produce duplicate checkboxes that share one set entry,
 * so they check and uncheck together. Strings in the set with no matching index are left
 * untouched.
 */
@Composable
fun LazyItemScope.WlanIndexItemContent(
    wlanIndicesDetected: List<Int>,
    selectedWlansState: MutableState<Set<String>>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Bind WLAN Indices",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            fontSize = 12.sp
        )
        // Scrolling lets a long list of indices run past the screen width instead of wrapping or
        // being clipped.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            wlanIndicesDetected.forEach { wlanIndex ->
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = wlanIndex.toString() in selectedWlansState.value,
                        onCheckedChange = { isChecked ->
                            selectedWlansState.value = if (isChecked) {
                                // Assigning a new set, rather than mutating the old one, is what
                                // lets Compose see the change and recompose; for example, {"0"}
                                // becomes {"0", "2"} when box 2 is checked.
                                selectedWlansState.value + wlanIndex.toString()
                            } else {
                                // Unchecking box 2 turns {"0", "2"} into {"0"}, and removing a
                                // string that is already absent leaves the set unchanged.
                                selectedWlansState.value - wlanIndex.toString()
                            }
                        }
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "WLAN$wlanIndex")
                }
            }
        }
    }
}

package com.cms.nettik

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Compact profile picker backed by an exposed-dropdown menu.
 */
internal class ProfileDropdownContent(
    private val selected: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val profiles: List<String>
) {

    /**
     * The field is only an anchor. onValueChange is a no-op, so the text changes only when
     * selected is written, here through profileMenuItems, which gets both states.
     */
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        OutlinedTextField(
            value = selected.value,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
            enabled = false,
            readOnly = true,
            label = { Text("Profile") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
            },
            shape = RoundedCornerShape(12.dp),
            colors = outlinedColorsForField()
        )
        // Dismissing by tapping outside or pressing back only collapses the menu. The selected
        // profile stays as it was.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            profileMenuItems(profiles, selected, expanded)
        }
    }

}

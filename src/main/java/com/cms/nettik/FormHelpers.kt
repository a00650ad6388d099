package com.cms.nettik

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

// Form pieces shared by the settings, PPP and ACS screens.

/** Text style of form inputs; [dense] forms use the smaller body size. */
@Composable
fun inputTextStyle(dense: Boolean = false): TextStyle =
    if (dense) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge

/** Outlined field colours; [filled] fields get a light container. Read-only (disabled) fields stay readable. */
@Composable
fun outlinedColorsForField(filled: Boolean = false): TextFieldColors {
    val scheme = MaterialTheme.colorScheme
    val container = if (filled) scheme.surfaceVariant.copy(alpha = 0.35f) else scheme.surface.copy(alpha = 0f)
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = container,
        unfocusedContainerColor = container,
        disabledContainerColor = container,
        disabledTextColor = scheme.onSurface,
        disabledBorderColor = scheme.outline,
        disabledLabelColor = scheme.onSurfaceVariant,
        disabledTrailingIconColor = scheme.onSurfaceVariant
    )
}

/** Shows or hides a password field's text. */
@Composable
fun PasswordToggleIcon(passVisible: MutableState<Boolean>) {
    IconButton(onClick = { passVisible.value = !passVisible.value }) {
        Icon(
            if (passVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = if (passVisible.value) "Sembunyikan password" else "Tampilkan password"
        )
    }
}

/** Picks one of the saved routers, handing on its position in [labels]; each choice shows the router's address under its label. */
@Composable
fun DetailedRouterSelector(labels: List<String>, routers: List<RouterConfig>, selectedLabel: String, onSelected: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            readOnly = true,
            label = { Text("Router") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            colors = outlinedColorsForField(true)
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            labels.forEachIndexed { i, label ->
                // labels[0] is "(New)"; the others follow the routers list.
                val router = routers.getOrNull(i - 1)
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(label)
                            if (router != null) Text("${router.host}:${router.port} • ${router.user}", style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    onClick = { expanded = false; onSelected(i) }
                )
            }
        }
    }
}

/** A read-only field that picks one of [options]. */
@Composable
fun DropdownMenuBox(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) =
    DropdownMenuBox(label, options, selected, Modifier, onSelect)

@Composable
fun DropdownMenuBox(label: String, options: List<String>, selected: String, modifier: Modifier = Modifier, onSelected: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = selected, onValueChange = {}, readOnly = true, label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable), colors = outlinedColorsForField()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { DropdownMenuItem(text = { Text(it) }, onClick = { expanded = false; onSelected(it) }) }
        }
    }
}

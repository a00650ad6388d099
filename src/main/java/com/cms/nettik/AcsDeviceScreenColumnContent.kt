package com.cms.nettik

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called inside a Column; each call adds one row
 * showing s with edit and refresh buttons.
 */
@Composable
fun ColumnScope.AcsDeviceScreenColumnContent (
    s: String,
    topScope : CoroutineScope,
    viewModel : MikroTikViewModel,
    id: String,
    ctx: Context,
    editSsid : MutableState<Pair<String,String>?>
) {

    Row(
        modifier = Modifier
            .padding(8.dp)
        ,
        horizontalArrangement =  Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text all width left after the two buttons, so long text wraps instead
        // of pushing them off the row.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            Text(s)
        }
        // Only forwards s and the shared editSsid state; this row never writes editSsid itself.
        IconButton(
            onClick = {
                onEditSsid(s, editSsid)
            }
        ) {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "Edit",
                tint = Color.Blue,
                modifier = Modifier
                    .padding(4.dp)
            )
        }
        // Nothing here disables or debounces the button, so each tap calls onSecondAction again.
        IconButton(
            onClick = {
                onSecondAction(topScope, viewModel, id, ctx)
            }
        ) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = Color.Blue,
                modifier = Modifier
                    .padding(4.dp)
            )
        }
    }
}

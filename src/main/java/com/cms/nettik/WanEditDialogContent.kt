/*
 * Renders the WAN connection edit dialog body as a composable function object with a title, a
 * scrolling list of fields capped in height, and an action row. Every field value lives in a
 * MutableState holder supplied by the caller, so the field composables write into those holders
 * and this list reads some of them back to choose which optional rows to show. Each action button
 * first clears editEntry. Save and Disable then read the current values synchronously and pass
 * them to a coroutine launched on topScope, which does the save or disable work.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair
import kotlinx.coroutines.launch

/**
 * Content of the WAN connection edit dialog: the editable fields in a scrolling list,
 * followed by the Save, Disable and Cancel actions.
 */
class WanEditDialogContent(
    private val editMode: androidx.compose.runtime.MutableState<String>,
    private val lbl: String,
    private val lanInterfaces: List<String>,
    private val selectedLans: androidx.compose.runtime.MutableState<Set<String>>,
    private val wlanIndicesDetected: List<Int>,
    private val selectedWlans: androidx.compose.runtime.MutableState<Set<String>>,
    private val idx: Int,
    private val connType: androidx.compose.runtime.MutableState<String>,
    private val serviceEdit: androidx.compose.runtime.MutableState<String>,
    private val customServiceEdit: androidx.compose.runtime.MutableState<String>,
    private val username: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val vlanEnabledEdit: androidx.compose.runtime.MutableState<Boolean>,
    private val vlanId: androidx.compose.runtime.MutableState<String>,
    private val ipProtocolEdit: androidx.compose.runtime.MutableState<String>,
    private val natEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val deviceFlat: Map<String, String>,
    private val topScope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val id: String,
    private val ctx: android.content.Context,
    private val editEntry: androidx.compose.runtime.MutableState<Pair<Int, String>?>,
) : @Composable () -> Unit {

    /**
     * Implementing the composable function type lets an instance be passed wherever composable
     * content is expected, and calling it runs this body.
     */
    @Composable
    override operator fun invoke() {
        Column( modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start ) {
            // Header
            Row( modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically ) {
                // The index is appended with string concatenation, so an idx of 2 shows "Edit WAN
                // Connection #2".
                Text(
                    text = "Edit WAN Connection #" + idx,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Divider()
            // The list state is remembered across recompositions, so the scroll position survives
            // when optional rows appear or disappear.
            val listState = rememberLazyListState()
            // The 520.dp height cap keeps the action row below the list in view, and taller
            // content scrolls inside the list. Rows are spaced 8.dp apart.
            LazyColumn( modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(max = 520.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp) ) {
                item {
                    // The mode field gets both the editMode and the connType holders. connType
                    // also decides below whether the credentials row is shown.
                    WanEditModeField( editMode, connType )
                }
                item {
                    WanEditNameLabel( lbl )
                }
                item {
                    WanEditServiceField( serviceEdit )
                }
                // The custom service row is added only when the service reads exactly "Other". The
                // comparison is case-sensitive, so "other" does not show it.
                if (readServiceEdit(serviceEdit) == "Other") {
                    item {
                        WanEditCustomServiceField( customServiceEdit )
                    }
                }
                // The credentials row exists only while the connection type reads "ppp". A change
                // to connType recomposes the list, which adds or removes this row.
                if (readConnType(connType) == "ppp") {
                    item {
                        WanEditCredentialsFields( username, password )
                    }
                }
                item {
                    WanEditVlanEnabledField( vlanEnabledEdit )
                }
                // The VLAN id row appears only while VLAN is enabled, but vlanId keeps its value
                // while the row is hidden.
                if (readVlanEnabledEdit(vlanEnabledEdit)) {
                    item {
                        WanEditVlanIdField( vlanId )
                    }
                }
                item {
                    WanEditIpProtocolField( ipProtocolEdit )
                }
                item {
                    // NAT and the LAN and WLAN bindings share one list item, which gets the
                    // detected interfaces and the selection holders.
                    WanEditNatAndBindingsFields( lanInterfaces, wlanIndicesDetected, natEnabled, selectedLans, selectedWlans )
                }
            }
            Divider()
            Row( modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top ) {
                // Save -> setEditEntry(null) -> buildParamsSimpleCommon -> save in the background
                Button( onClick = {
                    setEditEntry(editEntry, null)
                    val paramsSimple = buildParamsSimpleCommon( readEditMode(editMode), readNatEnabled(natEnabled), readIpProtocolEdit(ipProtocolEdit), readUsername(username), readPassword(password), readVlanEnabledEdit(vlanEnabledEdit), readVlanId(vlanId), readServiceEdit(serviceEdit), readCustomServiceEdit(customServiceEdit), readSelectedLans(selectedLans), readSelectedWlans(selectedWlans), wlanIndicesDetected, deviceFlat, idx )
                    topScope.launch {
                        // paramsSimple was built from the values at click time. The connType
                        // holder itself is passed, so saveWanEdit reads whatever it holds when it
                        // runs.
                        saveWanEdit( viewModel, id, idx, paramsSimple, ctx, connType )
                    }
                }, shape = RoundedCornerShape(12.dp) ) {
                    SaveButtonContent()
                }
                Spacer(Modifier.width(8.dp))
                // Disable -> setEditEntry(null) -> disable this connection in the background
                TextButton( onClick = {
                    setEditEntry(editEntry, null)
                    val disableIdx = idx
                    val connTypeLocal = readConnType(connType)
                    topScope.launch {
                        // disableIdx and connTypeLocal are captured before the launch, so the
                        // coroutine uses the index and type as they were at click time.
                        disableWanEdit( viewModel, id, disableIdx, connTypeLocal, ctx )
                    }
                } ) {
                    DisableButtonContent()
                }
                Spacer(Modifier.width(8.dp))
                // Cancel -> setEditEntry(null)
                TextButton( onClick = {
                    setEditEntry(editEntry, null)
                } ) {
                    // Cancel only clears editEntry. It launches no work and resets none of the
                    // field holders, so their edited values stay with the caller.
                    CancelButtonContent()
                }
            }
        }
    }
}

/*
 * Wraps the WAN entry edit form in a rounded Material surface. invoke builds a
 * WanEditDialogContent from every constructor field and calls it at once as the surface content.
 * The MutableState holders are passed as the same objects, so values the form writes to them are
 * seen by whoever created them. topScope, viewModel, id, ctx, deviceFlat and the lists are
 * forwarded unchanged.
 */
package com.cms.nettik

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

// Rounded surface hosting the WAN entry edit form.
class AcsDeviceScreenSurface(
    private val editMode: MutableState<String>,
    private val lbl: String,
    private val lanInterfaces: List<String>,
    private val selectedLans: MutableState<Set<String>>,
    private val wlanIndicesDetected: List<Int>,
    private val selectedWlans: MutableState<Set<String>>,
    private val idx: Int,
    private val connType: MutableState<String>,
    private val serviceEdit: MutableState<String>,
    private val customServiceEdit: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val vlanEnabledEdit: MutableState<Boolean>,
    private val vlanId: MutableState<String>,
    private val ipProtocolEdit: MutableState<String>,
    private val natEnabled: MutableState<Boolean>,
    private val deviceFlat: Map<String, String>,
    private val topScope: CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val id: String,
    private val ctx: Context,
    private val editEntry: MutableState<Pair<Int, String>?>
) {
    /**
     * Arguments are passed by position, so their order must match WanEditDialogContent's
     * constructor. Reordering them, even between fields of the same type, would hand values to the
     * wrong parameters without a compile error.
     */
    @Composable
    operator fun invoke() {
        // The surface takes 95% of the available width (380 dp in a 400 dp slot), with 24 dp
        // rounded corners and the theme surface color.
        Surface(
                modifier = Modifier.fillMaxWidth(0.95f),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
                content = {
                    WanEditDialogContent(
                        editMode,
                        lbl,
                        lanInterfaces,
                        selectedLans,
                        wlanIndicesDetected,
                        selectedWlans,
                        idx,
                        connType,
                        serviceEdit,
                        customServiceEdit,
                        username,
                        password,
                        vlanEnabledEdit,
                        vlanId,
                        ipProtocolEdit,
                        natEnabled,
                        deviceFlat,
                        topScope,
                        viewModel,
                        id,
                        ctx,
                        editEntry
                    )()
                }
        )
    }
}

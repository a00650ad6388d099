/*
 * Shows a Compose form for creating a WAN connection and turns its values into a flat parameter
 * map. AcsDeviceScreenContent renders the fields, which read and write MutableState objects owned
 * by its caller, and keeps the LAN/WLAN selections in its own remembered state. Its submit
 * handlers hand those state objects to addWanFromAcsSettings or addWanBridgeFromAcsSettings on
 * topScope. buildParamsSimpleCommon maps the chosen values to X_CT-COM keys, then adds extra keys
 * when deviceFlat's keys contain X_FH_, X_HW_ or X_ZTE markers.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every MutableState passed in, so edits made in the fields are visible to the
 * caller. showAdd controls whether this form is shown. It is set to false by Cancel and by a
 * submit that passes validation.
 */
internal class AcsDeviceScreenContent(
    private val lanInterfaces: List<String>,
    private val wlanIndicesDetected: List<Int>,
    private val connIndex: MutableState<Int>,
    private val mode: MutableState<String>,
    private val service: MutableState<String>,
    private val customService: MutableState<String>,
    private val vlanEnabled: MutableState<Boolean>,
    private val vlanId: MutableState<String>,
    private val ipProtocol: MutableState<String>,
    private val natEnabled: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val ctx: Context,
    private val deviceFlat: Map<String, String>,
    private val topScope: CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val id: String,
    private val showAdd: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Create WAN Connection", style = MaterialTheme.typography.titleMedium)
            }
            Divider()
            // These selections live only while this composable stays in composition. The submit
            // handlers receive the state objects rather than snapshots, so the launched routines
            // read whatever .value holds when they run.
            val selectedLans = remember { mutableStateOf(emptySet<String>()) }
            val selectedWlans = remember { mutableStateOf(emptySet<String>()) }
            val scroll = rememberLazyListState()

            // The height cap of 520dp keeps the button row visible. Each conditional item reads
            // state during composition, so it appears or disappears on recomposition. The custom
            // service field shows only for "Other", VLAN ID only while VLAN is on, WLAN only when
            // indices were detected, and credentials only for PPPoE.
            LazyColumn(modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(max = 520.dp), state = scroll, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { ConnIndexField(connIndex) }
                item { ModeField(mode) }
                item { ServiceField(service) }
                if (service.value == "Other") { item { CustomServiceField(customService) } }
                item { VlanEnabledField(vlanEnabled) }
                if (vlanEnabled.value) { item { VlanIdField(vlanId) } }
                item { IpProtocolField(ipProtocol) }
                item { NatEnabledField(natEnabled) }
                item { LanInterfacesField(lanInterfaces, selectedLans) }
                if (wlanIndicesDetected.isNotEmpty()) { item { WlanInterfacesField(wlanIndicesDetected, selectedWlans) } }
                if (mode.value == "PPPoE") { item { CredentialsFields(username, password) } }
            }

            Divider()

            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { showAdd.value = false }) { Text("Cancel") }
                Spacer(Modifier.width(8.dp))
                Button(onClick = { onSubmit(selectedLans, selectedWlans) }, shape = RoundedCornerShape(12.dp)) { Text("Create Connection") }
                // The extra button appears only in Bridge mode. Its handler launches the bridge
                // routine without onSubmit's checks and leaves showAdd unchanged.
                if (mode.value == "Bridge") {
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { onBridgeSubmit(selectedLans, selectedWlans) }, shape = RoundedCornerShape(12.dp)) { Text("Create Bridge") }
                }
            }
        }
    }

    /**
     * The checks run in order, and the first one that fails shows a toast and returns with the
     * form still open. For example, index 0 or 9 fails, and PPPoE with a blank password fails.
     */
    private fun onSubmit(
        selectedLans: MutableState<Set<String>>,
        selectedWlans: MutableState<Set<String>>
    ) {
        val idx = connIndex.value
        if (idx < 1 || idx > 8) {
            Toast.makeText(ctx, "Index harus antara 1 dan 8", Toast.LENGTH_SHORT).show()
            return
        }
        if (mode.value == "PPPoE" && (username.value.isBlank() || password.value.isBlank())) {
            Toast.makeText(ctx, "Username dan Password diperlukan untuk PPPoE", Toast.LENGTH_SHORT).show()
            return
        }
        // An enabled VLAN with a blank ID passes this check. buildParamsSimpleCommon then sends
        // VLANEnable as false. Input "5000" or "abc" fails here ("abc" gives null from
        // toIntOrNull).
        if (vlanEnabled.value && vlanId.value.isNotBlank()) {
            val v = vlanId.value.toIntOrNull()
            if (v == null || v < 1 || v > 4094) {
                Toast.makeText(ctx, "VLAN harus antara 1-4094", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // The form closes before the launch, so it disappears while the request runs. Bridge mode
        // also gets "ip" here, because only PPPoE maps to "ppp".
        showAdd.value = false
        val conn = if (mode.value == "PPPoE") "ppp" else "ip"
        topScope.launch { addWanFromAcsSettings(viewModel, id, wlanIndicesDetected, deviceFlat, ctx, conn, mode, connIndex, natEnabled, ipProtocol, username, password, vlanEnabled, vlanId, service, customService, selectedLans, selectedWlans) }
    }

    private fun onBridgeSubmit(
        selectedLans: MutableState<Set<String>>,
        selectedWlans: MutableState<Set<String>>
    ) {
        topScope.launch { addWanBridgeFromAcsSettings(viewModel, id, wlanIndicesDetected, deviceFlat, ctx, connIndex, mode, natEnabled, ipProtocol, username, password, vlanEnabled, vlanId, service, customService, selectedLans, selectedWlans) }
    }
}

/**
 * The WAN parameters of the add and edit forms: the connection type, NAT, protocol, credentials,
 * VLAN, service list and LAN/WLAN binding, with the vendor's own keys (FiberHome, ZTE, Huawei)
 * where the device's parameters show that vendor.
 */
internal fun buildParamsSimpleCommon(
    mode: String,
    natEnabled: Boolean,
    ipProtocol: String,
    username: String,
    password: String,
    vlanEnabled: Boolean,
    vlanId: String,
    service: String,
    customService: String,
    selectedLans: Set<String>,
    selectedWlans: Set<String>,
    wlanIndicesDetected: List<Int>,
    deviceFlat: Map<String, String>,
    connIndex: Int
): Map<String, Any> {
    // "PPPoE" gives PPPoE_Routed and "Bridge" gives IP_Bridged. Any other mode falls through to
    // IP_Routed.
    val connTypeValue = when (mode) {
        "PPPoE" -> "PPPoE_Routed"
        "Bridge" -> "IP_Bridged"
        else -> "IP_Routed"
    }
    // With "Other" and custom text "  voip ", the service becomes "voip". A blank result means no
    // service-list key is written under any prefix.
    val serviceEffective = if (service == "Other") customService.trim() else service
    // These three keys are present for every mode. The keys below are added only when their
    // conditions hold.
    val params = mutableMapOf<String, Any>(
        "Enable" to natEnabled,
        "ConnectionType" to connTypeValue,
        "IPProtocol" to ipProtocol
    )
    // Credentials are written whenever they are non-blank, whatever the mode. Text entered under
    // PPPoE is still sent after switching to another mode.
    if (username.isNotBlank()) params["Username"] = username
    if (password.isNotBlank()) params["Password"] = password
    // VLANEnable is true only when the toggle is on and the ID is non-blank. The ID stays a
    // string.
    if (vlanEnabled && vlanId.isNotBlank()) {
        params["X_CT-COM_VLANID"] = vlanId
        params["X_CT-COM_VLANEnable"] = true
    } else {
        params["X_CT-COM_VLANEnable"] = false
    }
    if (serviceEffective.isNotBlank()) params["X_CT-COM_ServiceList"] = serviceEffective
    if (selectedLans.isNotEmpty()) params["X_CT-COM_LanInterface"] = selectedLans.joinToString(",")
    if (selectedWlans.isNotEmpty()) params["X_CT-COM_WLANList"] = selectedWlans.joinToString(",")

    // FiberHome (X_FH_) mapping: convert LAN/WLAN to LANDevice/WLANConfiguration paths
    val isFiberHome = deviceFlat.keys.any { it.contains("X_FH_", ignoreCase = true) }
    // Marker found in any key, case-insensitively. Example: "LAN2" maps to
    // LANEthernetInterfaceConfig.2. "eth3" has no LAN number, so its first digit run gives .3. An
    // entry with no digits is kept as it is.
    if (isFiberHome) {
        val mapped = mutableListOf<String>()
        selectedLans.forEach { li ->
            val num = Regex("LAN(\\d+)", RegexOption.IGNORE_CASE).find(li)?.groupValues?.get(1)
            if (num != null) mapped.add("InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.$num") else {
                val d = Regex("(\\d+)").find(li)?.groupValues?.get(1)
                if (d != null) mapped.add("InternetGatewayDevice.LANDevice.1.LANEthernetInterfaceConfig.$d") else mapped.add(li)
            }
        }
        selectedWlans.forEach { wi ->
            val wnum = Regex("(\\d+)").find(wi)?.groupValues?.get(1)
            // WLAN "1" becomes WLANConfiguration.1. An entry without digits is appended to the
            // path unchanged.
            if (wnum != null) mapped.add("InternetGatewayDevice.LANDevice.1.WLANConfiguration.$wnum") else mapped.add("InternetGatewayDevice.LANDevice.1.WLANConfiguration.${wi}")
        }
        if (mapped.isNotEmpty()) params["X_FH_LanInterface"] = mapped.joinToString(",")
    }

    // ZTE: include WANInterface path for WANIPConnection/WANPPPConnection when device is ZTE
    val isZte = deviceFlat.keys.any { it.contains("X_ZTE", ignoreCase = true) || it.contains("X_ZTE-", ignoreCase = true) } || deviceFlat.values.any { it.contains("F670", ignoreCase = true) }
    if (isZte) {
        val protoSeg = if (mode == "PPPoE") "WANPPPConnection" else "WANIPConnection"
        // Example: PPPoE with connIndex 2 gives ...WANConnectionDevice.1.WANPPPConnection.2.
        val wanIface = "InternetGatewayDevice.WANDevice.1.WANConnectionDevice.1.$protoSeg.${connIndex}"
        params["WANInterface"] = wanIface
    }

    // Huawei-specific vendor params (if vendor uses X_HW_)
    val isHuawei = deviceFlat.keys.any { it.contains("X_HW_", ignoreCase = true) }
    if (isHuawei) {
        if (serviceEffective.isNotBlank()) params["X_HW_SERVICELIST"] = serviceEffective
        if (vlanEnabled && vlanId.isNotBlank()) {
            params["X_HW_VLAN"] = vlanId
            params["X_HW_VLANEnable"] = true
        } else {
            params["X_HW_VLANEnable"] = false
        }

        // LAN bind  (X_HW_LANBIND.Lan\$<n>Enable = 1)
        selectedLans.forEach { li ->
            val num = Regex("(\\d+)").find(li)?.value ?: return@forEach
            params["X_HW_LANBIND.Lan${num}Enable"] = "1"
        }

        // Every detected WLAN index gets an explicit "1" or "0". Selection is matched as a string,
        // so index 2 counts only if the set holds "2".
        wlanIndicesDetected.forEach { wi ->
            val key = "X_HW_LANBIND.SSID${wi}Enable"
            if (selectedWlans.contains(wi.toString())) {
                params[key] = "1"
            } else {
                params[key] = "0"
            }
        }
    }

    // These keys do not overlap the Huawei ones, so running this block second affects only
    // insertion order.
    if (isFiberHome) {
        // FiberHome vendor-specific params
        if (vlanEnabled && vlanId.isNotBlank()) {
            params["X_FH_VLAN"] = vlanId
            params["X_FH_VLANEnable"] = true
        } else {
            params["X_FH_VLANEnable"] = false
        }
    }
    // ZTE vendor-specific params (X_ZTE-COM_ prefix)
    val isZteCom = deviceFlat.keys.any { it.contains("X_ZTE", ignoreCase = true) || it.contains("X_ZTE-", ignoreCase = true) }
    // Detection here uses keys only, so a match on the model string alone skips these keys.
    if (isZteCom) {
        if (serviceEffective.isNotBlank()) params["X_ZTE-COM_ServiceList"] = serviceEffective
        if (vlanEnabled && vlanId.isNotBlank()) {
            params["X_ZTE-COM_VLANID"] = vlanId
            params["X_ZTE-COM_VLANEnable"] = true
        } else {
            params["X_ZTE-COM_VLANEnable"] = false
        }
    }
    // The map mixes Boolean values and String values, including "1"/"0" flags.
    return params
}

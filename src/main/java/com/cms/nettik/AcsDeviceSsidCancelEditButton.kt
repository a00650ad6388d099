package com.cms.nettik

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Cancel sets editSsid to null, as saving does, but submits nothing and leaves the field states
 * unchanged.
 */
class AcsDeviceSsidCancelEditButton : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        @Suppress("UNCHECKED_CAST")
        return (content as (Composer, Int) -> Unit).invoke(p1, p2)
    }

    // composable body; after compilation it is a (Composer, Int) function
    private val content: @Composable () -> Unit = {
        TextButton(onClick  = { editSsid.value = null }, content  = `ComposableSingletons$AcsDeviceScreenKt`.`lambda-44`)
    }

    constructor(
        editSsid: MutableState<Pair<String, String>?>
    ) : super() {
        this.editSsid = editSsid
    }

    // captured outer variables
    private val editSsid: MutableState<Pair<String, String>?>
}

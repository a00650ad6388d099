package com.cms.nettik

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Closes the add-SSID tab without submitting. The entered fields keep their values.
 */
class AcsDeviceSsidAddCancelButton : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        @Suppress("UNCHECKED_CAST")
        return (content as (Composer, Int) -> Unit).invoke(p1, p2)
    }

    // composable body; after compilation it is a (Composer, Int) function
    private val content: @Composable () -> Unit = {
        TextButton(onClick  = { showAddSsidTab.value = false }, content  = `ComposableSingletons$AcsDeviceScreenKt`.`lambda-51`)
    }

    constructor(
        showAddSsidTab: MutableState<Boolean>
    ) : super() {
        this.showAddSsidTab = showAddSsidTab
    }

    // captured outer variables
    private val showAddSsidTab: MutableState<Boolean>
}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    data class SnmpProgress(val current: Int, val total: Int)

    /**
     * Only deviceId is required; the collections default to empty, never null, so callers need no
     * null checks.
     */
    data class WanScanResult(
        val deviceId: String,
        val productClass: String?,
        val parameterPrefix: String?,
        val vendor: String?,
        val wanIPConnections: List<String> = emptyList(),
        val wanPPPConnections: List<String> = emptyList(),
        val availableSlots: Map<String, List<String>> = emptyMap()
    )
}

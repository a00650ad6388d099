package com.cms.nettik

// WAN Config Data
data class WanBinding(
    val vendor: String = "",
    val mode: String = "",
    val wanInterface: String? = null,
    val lanInterfaces: List<String> = emptyList(),
    val ssids: List<String> = emptyList(),
    val vlan: Int? = null,
    val tagged: Boolean = true,
    val manualBind: String? = null
)

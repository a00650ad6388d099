package com.cms.nettik

/**
 * Both history lists default to empty, so a reading can be built without history. The flags
 * are the interface's running and disabled states.
 */
data class InterfaceTraffic(val name: String, val rx: Long, val tx: Long, val historyRx: List<Float> = emptyList(), val historyTx: List<Float> = emptyList(), val isRunning: Boolean = true, val disabled: Boolean = false)

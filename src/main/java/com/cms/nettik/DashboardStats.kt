/*
 * Immutable snapshot of router dashboard figures, mostly preformatted text, plus two session
 * counts and a per-interface traffic list.
 */
package com.cms.nettik

/**
 * Every field has a default, so a no-argument instance shows placeholders such as "0s", "--", a
 * CPU count of one and no traffic.
 */
data class DashboardStats(
    val uptime: String = "0s",
    val cpuLoad: String = "0%",
    val freeMemory: String = "0MB",
    val totalMemory: String = "0MB",
    val freeHdd: String = "0MB",
    val totalHdd: String = "0MB",
    val version: String = "-",
    val architecture: String = "unknown",
    val cpuCount: Int = 1,
    val cpuFrequency: String = "--",
    val boardName: String = "unknown",
    val boardImageUrl: String = "",
    val temperature: String = "--",
    val voltage: String = "--",
    val activeHotspot: Int = 0,
    val activePPPoE: Int = 0,
    val traffic: List<InterfaceTraffic> = emptyList()
)

package com.cms.nettik.db

/**
 * Timestamp defaults to construction time in epoch milliseconds; paid starts false.
 */
data class PppPaymentEntity(
    val id: Int = 0,
    val secretId: String,
    val secretName: String,
    val yearMonth: String,
    val amount: Double,
    val paid: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)

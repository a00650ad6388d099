package com.cms.nettik.db

/**
 * Pairs one secret's id and name with a single Double total.
 */
data class PppPaymentSummary(
    val secretId: String,
    val secretName: String,
    val total: Double
)

/**
 * One payment day of a month: how many payments, and their sum.
 */
data class PppPaymentDaySummary(
    val paymentDate: Long,
    val count: Int,
    val total: Double
)

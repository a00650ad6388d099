/*
 * Room row recording one payment amount against a secret for a given yearMonth.
 */
package com.cms.nettik.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the key, and timestamp is stored in the column paymentDate.
 */
@Entity(tableName = "ppp_payment")
data class PppPaymentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val secretId: String,
    val secretName: String,
    val yearMonth: String,
    val amount: Double,
    val paid: Boolean = false,
    @ColumnInfo(name = "paymentDate")
    val timestamp: Long = System.currentTimeMillis(),
    val phone: String? = null
)

package com.cms.nettik.db

/**
 * Unlike PppPaymentEntity, id is a String here; phone may be omitted.
 */
data class PppSecretEntity(
    val id: String,
    val name: String,
    val phone: String = ""
)

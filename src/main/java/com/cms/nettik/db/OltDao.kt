/*
 * Gives suspend Room access to two groups of tables: the OLT tree (olt, pon and onu rows, read
 * back nested through OltWithPons) and PPP secrets with their monthly payments. Every insert uses
 * REPLACE, so a row with an existing primary key overwrites the old one. Payment queries pick a
 * month by the yearMonth text, and Room stores paid as 0 or 1, which the queries compare against.
 */
package com.cms.nettik.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface OltDao {
    // ── ONU / OLT ─────────────────────────────────────────────────────────
    @Query("SELECT * FROM olt ORDER BY label")
    suspend fun getAllOltsWithPons(): List<OltWithPons>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOlt(olt: OltEntity)

    /**
     * PON ids are generated on insert, so REPLACE never matches an earlier row here, and these
     * rows are added alongside old ones unless deletePonsForOlt runs first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPons(pons: List<PonEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOnus(onus: List<OnuEntity>)

    /** Its PON and ONU rows go with it (CASCADE). */
    @Query("DELETE FROM olt WHERE id = :oltId")
    suspend fun deleteOlt(oltId: String)

    /**
     * Clears one OLT's PONs while keeping the OLT row itself, unlike deleteOlt.
     */
    @Query("DELETE FROM pon WHERE oltId = :oltId")
    suspend fun deletePonsForOlt(oltId: String)

    @Query("DELETE FROM onu WHERE oltId = :oltId")
    suspend fun deleteOnusForOlt(oltId: String)

    @Query("UPDATE onu SET description = :description WHERE id = :onuId")
    suspend fun updateOnuDescription(onuId: String, description: String)

    // ── Mikrotik PPP ──────────────────────────────────────────────────────
    @Query("SELECT phone FROM ppp_secret WHERE id = :id LIMIT 1")
    suspend fun getPppSecretPhone(id: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPppSecret(secret: PppSecretEntity)

    @Query("UPDATE ppp_secret SET phone = :phone WHERE id = :id")
    suspend fun updatePppSecretPhone(id: String, phone: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPppPayment(payment: PppPaymentEntity)

    /**
     * Matches the stored row by primary key; if no row has that key, nothing is written.
     */
    @Update
    suspend fun updatePppPayment(payment: PppPaymentEntity)

    /**
     * Changes only the paid flag, leaving amount and date as they are.
     */
    @Query("UPDATE ppp_payment SET paid = :paid WHERE id = :id")
    suspend fun setPaymentStatus(id: Int, paid: Boolean)

    /**
     * Returns null when the secret has no payment for that month; if several match, SQLite returns
     * one of them in no defined order.
     */
    @Query("SELECT * FROM ppp_payment WHERE secretId = :secretId AND yearMonth = :yearMonth LIMIT 1")
    suspend fun getPaymentForSecretAndMonth(secretId: String, yearMonth: String): PppPaymentEntity?

    @Query("SELECT * FROM ppp_payment WHERE secretId = :secretId ORDER BY paymentDate DESC")
    suspend fun getPaymentsForSecret(secretId: String): List<PppPaymentEntity>

    /** Pagamenti non pagati nel mese YYYY-MM con telefono configurato */
    @Query("SELECT * FROM ppp_payment WHERE yearMonth = :yearMonth AND paid = 0 AND phone IS NOT NULL AND phone != '' ORDER BY secretName")
    suspend fun getUnpaidPaymentsForMonth(yearMonth: String): List<PppPaymentEntity>

    /**
     * SUM over zero matching rows yields NULL, so a month with no paid payments returns null
     * rather than 0.
     */
    @Query("SELECT SUM(amount) FROM ppp_payment WHERE yearMonth = :yearMonth AND paid = 1")
    suspend fun getTotalPaidForMonth(yearMonth: String): Double?

    @Query("SELECT paymentDate, COUNT(*) as count, SUM(amount) as total FROM ppp_payment WHERE paid = 1 AND yearMonth = :yearMonth GROUP BY paymentDate ORDER BY paymentDate")
    suspend fun getPaidSummaryForMonth(yearMonth: String): List<PppPaymentDaySummary>

    /** What each secret paid in the month YYYY-MM. */
    @Query("SELECT secretId, secretName, SUM(amount) AS total FROM ppp_payment WHERE paid = 1 AND yearMonth = :yearMonth GROUP BY secretId ORDER BY secretName")
    suspend fun getPaidSecretsForMonth(yearMonth: String): List<PppPaymentSummary>
}

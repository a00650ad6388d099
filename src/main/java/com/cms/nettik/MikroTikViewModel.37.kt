package com.cms.nettik

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.cms.nettik.db.AppDatabase
import com.cms.nettik.db.PppPaymentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    // Try to reuse a shared AppDatabase when possible
    private val db: AppDatabase = try {
        // Looks up a static getInstance(Context) by reflection. If it is missing, throws, or
        // returns something other than an AppDatabase, a separate "nettik_db" instance is built
        // instead.
        val clazz = Class.forName("com.cms.nettik.db.AppDatabase")
        clazz.getDeclaredMethod("getInstance", Context::class.java).invoke(null, application) as? AppDatabase
            ?: Room.databaseBuilder(application, AppDatabase::class.java, "nettik_db").build()
    } catch (e: Exception) {
        Room.databaseBuilder(application, AppDatabase::class.java, "nettik_db").build()
    }

    private val client = MikroTikClient()

    // ==================== PPP Payment Reporting ====================

    suspend fun getPppPaymentsForSecret(secretId: String): List<PppPaymentEntity> {
        // Runs on the IO dispatcher. Any failure yields an empty list, so callers cannot tell an
        // error from a month with no payments.
        return withContext(Dispatchers.IO) {
            try {
                db.oltDao().getPaymentsForSecret(secretId)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    fun markPppPayment(secretId: String, secretName: String, amount: Double, paid: Boolean, yearMonth: String): Job =
        viewModelScope.launch {
            try {
                val dao = db.oltDao()
                // Keeps one row per secret and month by updating a found row instead of inserting
                // another.
                var existing = dao.getPaymentForSecretAndMonth(secretId, yearMonth)
                if (existing != null) {
                    // The copy keeps the row's id and secretName, so only amount and paid change.
                    existing = existing.copy(amount = amount, paid = paid)
                    dao.updatePppPayment(existing)
                } else {
                    val newPay = PppPaymentEntity(secretId = secretId, secretName = secretName, yearMonth = yearMonth, amount = amount, paid = paid)
                    dao.insertPppPayment(newPay)
                }
                // refresh report for this month
                loadPppReport(yearMonth)
            } catch (e: Exception) {
                // Failures are reported through errorMessage, so the returned Job still completes
                // normally.
                errorMessage = e.message
            }
        }

    fun setPppPaymentPaid(secretId: String, yearMonth: String, paid: Boolean): Job =
        viewModelScope.launch {
            try {
                val dao = db.oltDao()
                var existing = dao.getPaymentForSecretAndMonth(secretId, yearMonth)
                if (existing != null) {
                    // Only the paid flag changes here; the stored amount is left as it was.
                    dao.setPaymentStatus(existing.id, paid)
                } else {
                    // If no entry exists, create one with zero amount
                    val newPay = PppPaymentEntity(secretId = secretId, secretName = "", yearMonth = yearMonth, amount = 0.0, paid = paid)
                    dao.insertPppPayment(newPay)
                }
                loadPppReport(yearMonth)
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }

    suspend fun getPppSecretPhone(id: String): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            db.oltDao().getPppSecretPhone(id)
        } catch (e: Exception) {
            // Null covers both a missing phone and a failed query.
            null
        }
    }

    fun updatePppSecretPhone(id: String, phone: String): Job =
        viewModelScope.launch {
            try {
                db.oltDao().updatePppSecretPhone(id, phone)
                loadPppSecrets()
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }

    // Remove active session (try to disconnect)
    fun removeActiveSession(id: String, service: String): Job =
        viewModelScope.launch {
            isLoading = true
            try {
                // The match is case-insensitive, and any other service value goes to the PPP path.
                val res = if (service.equals("Hotspot", true)) {
                    client.execute("/ip/hotspot/active/remove", listOf("=.id=$id"))
                } else {
                    client.execute("/ppp/active/remove", listOf("=.id=$id"))
                }
                // After attempting removal, refresh active list
                fetchActiveUsers()
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                // Runs on both success and failure, so isLoading never stays set.
                isLoading = false
            }
        }

}

package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cms.nettik.db.AppDatabase
import com.cms.nettik.db.PppPaymentSummary
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MikroTikViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = MikroTikClient()

    internal val _pppoeUsers = MutableStateFlow<List<PPPoEUser>>(emptyList())

    // PPP Report state
    private val _pppReportUnpaid = MutableStateFlow<List<PPPoEUser>>(emptyList())
    private val _pppReportPaid = MutableStateFlow<List<PppPaymentSummary>>(emptyList())
    private val _pppReportTotal = MutableStateFlow(0)
    private val _pppReportPriceMap = MutableStateFlow<Map<String, Double>>(emptyMap()) // sanitized name -> price

    // Totals for PPP report
    private val _pppReportPaidTotal = MutableStateFlow(0.0)
    private val _pppReportUnpaidTotal = MutableStateFlow(0.0)

    lateinit var db: AppDatabase

    // Loads PPP report data for a given month (YearMonth string in yyyy-MM form)
    fun loadPppReport(yearMonth: String) = viewModelScope.launch {
        // Parses a price such as "Rp 150000"; falls back to the first number found, else 0.0
        fun parsePriceAny(raw: String?): Double {
            if (raw.isNullOrBlank()) return 0.0
            try {
                val cand = raw.trim().replace("Rp", "", ignoreCase = true).replace(" ", "")
                // First try: strip "Rp" and all spaces, so "Rp 150 000" gives 150000.0.
                cand.toDoubleOrNull()?.let { return it }
            } catch (_: Exception) {}
            try {
                // Fallback takes the first number anywhere in the text, so "harga: 150000" gives
                // 150000.0, and text with no digits gives 0.0.
                val r = Regex("-?\\d+(\\.\\d+)?").find(raw)
                if (r != null) return r.value.toDoubleOrNull() ?: 0.0
            } catch (_: Exception) {}
            return 0.0
        }

        setPppReportLoading(true)
        try {
            // 1. Ambil daftar paid dari database (sekali saja)
            val paidSummary = db.oltDao().getPaidSummaryForMonth(yearMonth)
            // The paid summary is read once per report; membership below only asks whether a key
            // exists, so each summary's total is not used here.
            val paidMap = paidSummary.associate { it.secretId to it.total }

            // 2. Ambil semua PPPoE users dari state (hindari refetch)
            val secrets = _pppoeUsers.value

            // 3. Parse bulan target
            val ym = try { java.time.YearMonth.parse(yearMonth) } catch (_: Exception) { java.time.YearMonth.now() }
            val monthStart = ym.atDay(1)
            val monthEnd = ym.atEndOfMonth()

            // Local maps to hold results
            val priceMap = mutableMapOf<String, Double>() // sanitized name -> price
            val paidList = mutableListOf<PPPoEUser>()
            val unpaidList = mutableListOf<PPPoEUser>()

            // Fetch scheduler entries once.
            val schedEntries: List<Map<String, String>> = try { client.execute("/system/scheduler/print") } catch (_: Exception) { emptyList() }

            // Parse scheduler entries once and build O(1) lookup keyed by payload name (or scheduler name) -> SchedulerInfo
            val parsedSchedMap = try {
                schedEntries.mapNotNull { se ->
                     try {
                        val onEvent = se["on-event"] ?: ""
                        val payload = PppUtils.parseSchedulerOnevent(onEvent) ?: try {
                            // This fallback only matches a quoted value containing a comma, and
                            // only accepts it when it has at least eight comma-separated fields.
                            val quoteRegex = Regex("[\"']([^\"']+,.*?)[\"']")
                            val m = quoteRegex.find(onEvent)
                            if (m != null) {
                                val raw = m.groupValues[1]
                                val parts = raw.split(",")
                                if (parts.size >= 8) PppUtils.SchedulerPayload(
                                    parts.getOrNull(0) ?: "",
                                    parts.getOrNull(1) ?: "",
                                    parts.getOrNull(2) ?: "",
                                    parts.getOrNull(3) ?: "",
                                    parts.getOrNull(4) ?: "",
                                    parts.getOrNull(5) ?: "",
                                    parts.getOrNull(6) ?: "",
                                    parts.getOrNull(7) ?: ""
                                ) else null
                            } else null
                        } catch (_: Exception) {
                            null
                        }
                        val info = PppUtils.SchedulerInfo(
                            id = se[".id"] ?: "",
                            startDate = se["start-date"] ?: "",
                            interval = se["interval"] ?: "",
                            onevent = onEvent,
                            payload = payload
                        )
                        // The key is the payload name, else the scheduler name; entries with
                        // neither are dropped, and on duplicate keys toMap keeps the last one.
                        val key = payload?.name ?: se["name"] ?: return@mapNotNull null
                        key to info
                    } catch (_: Exception) {
                        null
                    }
                }.toMap()
            } catch (_: Exception) { emptyMap<String, PppUtils.SchedulerInfo>() }

            // Run per-user price and due processing off the Main thread.
            withContext(Dispatchers.IO) {
                // The price map and both lists are local and touched only by this block, and they
                // are read only after withContext returns.
                for (u in secrets) {
                    try {
                        val sanitized = PppUtils.sanitizeName(u.name)
                        val price = parsePriceAny(u.price)
                        // Users whose names sanitize to the same key share one price entry, and
                        // the last user processed sets it.
                        priceMap[sanitized] = price

                        // Tentukan due date untuk bulan target dari scheduler
                        computeDueForMonth(mapOf(".id" to u.sid, "comment" to u.comment), parsedSchedMap, this@MikroTikViewModel, monthStart, monthEnd, u.name)

                        // Masukkan ke daftar paid dulu, pass kemudian ke unpaid untuk yang belum bayar
                        if (paidMap.containsKey(sanitized)) paidList.add(u) else unpaidList.add(u)
                    } catch (_: Exception) {
                        // swallow per-secret errors to continue
                    }
                }
            }

            // Update UI state setelah scanning selesai dan hitung total harga yang belum dibayar
            // Hitung total harga untuk unpaid/paid berdasarkan priceMap
            var unpaidTotal = 0.0
            for (u in unpaidList) {
                val sanitized = PppUtils.sanitizeName(u.name)
                unpaidTotal += priceMap[sanitized] ?: 0.0
            }
            var paidTotalPrice = 0.0
            for (u in paidList) {
                val sanitized = PppUtils.sanitizeName(u.name)
                paidTotalPrice += priceMap[sanitized] ?: 0.0
            }

            _pppReportUnpaid.value = unpaidList
            // The paid state comes from the database summary, while the paid total is priced from
            // the current user list.
            _pppReportPaid.value = paidSummary
            _pppReportPaidTotal.value = paidTotalPrice
            _pppReportUnpaidTotal.value = unpaidTotal
            _pppReportPriceMap.value = priceMap.toMap()
            val total = paidList.size + unpaidList.size
            _pppReportTotal.value = total

        } catch (e: Exception) {
            setErrorMessage(e.message)
        } finally {
            // Runs on success and failure, so the loading flag never stays set.
            setPppReportLoading(false)
        }
    }

    // Return true when the user is considered active for the given month (comment end-date >= monthStart)
    private fun isPppUserActiveInMonth(user: PPPoEUser, ym: YearMonth): Boolean {
        fun parseDateAny(s: String?): LocalDate? = parseDateAnyShared(s)

        return try {
            // The end date is the first "|"-separated field of the comment
            val commentCandidate = user.comment.split("|").firstOrNull()?.takeIf { it.isNotBlank() }
            val endDate = parseDateAny(commentCandidate)
            // A missing or unparseable end date counts as active, so the user is not hidden.
            if (endDate == null) {
                // If we can't determine an end date, default to considering user active to avoid hiding data.
                true
            } else {
                // User is active if their end date is on or after the first day of the target month.
                !endDate.isBefore(ym.atDay(1))
            }
        } catch (_: Exception) {
            // Any parsing failure also counts as active.
            true
        }
    }
}

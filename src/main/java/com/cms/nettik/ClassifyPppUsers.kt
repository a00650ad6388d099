/*
 * Sorts PPP users active in the given month into paid and unpaid lists and records each such
 * user's price under its sanitized name. Users without a positive price, or outside the month, are
 * left out of all three outputs. An exception skips only that user.
 */
package com.cms.nettik

import java.time.LocalDate

internal fun MikroTikViewModel.classifyPppUsers(
    users: List<PPPoEUser>,
    schedMap: Map<String, PppUtils.SchedulerInfo>,
    monthEnd: LocalDate,
    monthStart: LocalDate,
    priceMapMutable: MutableMap<String, Double>,
    paidAmountMap: Map<String, Double>,
    paidUsers: MutableList<PPPoEUser>,
    unpaidUsers: MutableList<PPPoEUser>
) {
    users.forEach { u ->
        try {
            // Looks up the raw name first, then the sanitized form.
            val sched = schedMap[u.name] ?: schedMap[PppUtils.sanitizeName(u.name)]
            val priceStr = sched?.payload?.price
            val price = parsePriceAny(priceStr)
            if (price <= 0.0) return@forEach

            // The end date is taken from the first "|"-separated part of the comment, else from the scheduler
            val commentDate = u.comment.split("|").firstOrNull()
            val parsedComment = parseDateAnyShared(commentDate)
            val endDate = parsedComment ?: parseDateAnyShared(sched?.payload?.endDate)
            val startDayParsed = parseDateAnyShared(sched?.payload?.startDate)
            // A missing start or end date counts as open, so a user with neither date is active.
            val isActive = (startDayParsed?.isAfter(monthEnd) != true) && (endDate?.isBefore(monthStart) != true)
            if (!isActive) return@forEach

            priceMapMutable[PppUtils.sanitizeName(u.name)] = price
            val paidAmt = paidAmountMap[u.id] ?: 0.0
            // A user with no payment entry under its id counts as 0.0 and goes to unpaid.
            if (paidAmt >= price && price > 0.0) paidUsers.add(u) else unpaidUsers.add(u)
        } catch (_: Exception) { /* skip on per-item errors */ }
    }
}

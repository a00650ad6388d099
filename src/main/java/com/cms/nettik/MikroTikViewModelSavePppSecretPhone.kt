package com.cms.nettik

import com.cms.nettik.db.PppSecretEntity

internal suspend fun MikroTikViewModel.savePppSecretPhone(phone: String, id: String) {
    try {
        // normalize phone digits and ensure leading 62
        var p = phone.filter { it.isDigit() }
        // Input with no digits is stored as an empty string, which clears the stored phone.
        if (p.isBlank()) p = ""
        else {
            if (p.startsWith("0")) p = "62" + p.drop(1)
            if (!p.startsWith("62")) p = "62" + p
        }
        // persist in secret table
        try { db.oltDao().updatePppSecretPhone(id, p) } catch (_: Exception) {}

        // look up the PPPoE user's name, falling back to the id
        try {
            // If the user is not in the list, the id is used as the name.
            val current = _pppoeUsers.value.firstOrNull { it.id == id }

            // persist the secret entity with the user's name
            try { db.oltDao().insertPppSecret(PppSecretEntity(id, current?.name ?: id, p)) } catch (_: Exception) {}
        } catch (e: Exception) { errorMessage = e.message }
    } catch (e: Exception) { errorMessage = e.message }
}

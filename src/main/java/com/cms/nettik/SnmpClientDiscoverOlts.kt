package com.cms.nettik

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO and, as written, always returns an empty list.
 */
suspend fun SnmpClient.discoverOlts(context: Context): List<Olt> = withContext(Dispatchers.IO) {
        // Di sini kita hanya SIMULASIKAN: belum ada OLT yang ditemukan.
        return@withContext emptyList()
    }

package com.cms.nettik.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising the version without a migration drops and recreates every table, payment rows included,
 * because of the destructive fallback below.
 */
@Database(
    entities = [OltEntity::class, PonEntity::class, OnuEntity::class,
               PppSecretEntity::class, PppPaymentEntity::class],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun oltDao(): OltDao

    companion object {
        /**
         * Volatile so threads reading outside the lock see the built instance.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Application context, so no Activity is held. Checked again here, since another
                // thread may have built it while this one waited for the lock.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "nettik.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}

package com.cms.nettik

import android.content.Context

/**
 * The app's own login flag, kept in the app's preferences so that a login survives a restart
 * until logout clears it.
 */
object SessionManager {
    private const val KEY = "app_logged_in"

    private fun prefs(context: Context) = context.getSharedPreferences("nettik_prefs", Context.MODE_PRIVATE)

    fun isLoggedIn(context: Context): Boolean = prefs(context).getBoolean(KEY, false)

    fun setLoggedIn(context: Context, loggedIn: Boolean) = prefs(context).edit().putBoolean(KEY, loggedIn).apply()
}

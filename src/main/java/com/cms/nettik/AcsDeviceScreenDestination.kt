package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the ACS device destination; the device id comes from the route arguments.
internal class AcsDeviceScreenDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) :
    (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /**
     * The argument is read again on every call, so it always follows the current back stack entry
     * and is never kept between calls.
     */
    override operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C634@27196L45:MainActivity.kt#mpmox7")
        if (isTraceInProgress()) {
            traceEventStart(
                219718282,
                changed,
                -1,
                "com.cms.nettik.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:633)"
            )
        }
        // A missing bundle or a missing key both give null. Unlike the OLT routes, a null id is
        // still passed on, so the device screen receives it.
        val deviceId = backStackEntry.arguments?.getString("deviceId")
        AcsDeviceScreen(viewModel, navController, deviceId, composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the ACS device destination; the device id comes from the route arguments.
internal class AcsDeviceScreenDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) {
    /**
     * The argument is read again on every call, so it always follows the current back stack entry
     * and is never kept between calls.
     */
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing bundle or a missing key both give null. Unlike the OLT routes, a null id is
        // still passed on, so the device screen receives it.
        val deviceId = backStackEntry.arguments?.getString("deviceId")
        AcsDeviceScreen(viewModel, navController, deviceId)
    }
}

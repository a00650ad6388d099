/*
 * Hands the navigation controller and view model given at construction to the PPPoE screen
 * unchanged.
 */
package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the PPPoE destination in the main navigation graph.
internal class PppoeDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) {
    /**
     * Nothing from the back stack entry or animation scope is used, so no route arguments reach
     * the screen.
     */
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PPPoEScreen(viewModel, navController)
    }
}

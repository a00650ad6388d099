package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the ACS overview destination in the main navigation graph.
internal class AcsScreenDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) {
    /**
     * Called by the navigation host whenever this destination composes. The animation scope and
     * back stack entry go unused here.
     */
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        AcsScreenImpl(viewModel, navController)
    }
}

/*
 * Composes the settings screen with the view model and navigation controller supplied when this
 * destination was created.
 */
package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the settings destination in the main navigation graph.
internal class SettingsDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) {
    /**
     * Both parameters are left unread, so the screen gets no route arguments or animation scope.
     */
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SettingsScreen(viewModel, navController)
    }
}

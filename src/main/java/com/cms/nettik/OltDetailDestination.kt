package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the OLT detail destination; shown only when the route carries an OLT id.
internal class OltDetailDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing bundle or a missing key both give null here.
        val oltId = backStackEntry.arguments?.getString("oltId")
        // Without an id nothing is composed and the destination stays empty.
        if (oltId != null) {
            OltDetailScreen(viewModel, navController, oltId)
        }
    }
}

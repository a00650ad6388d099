package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the PON detail destination; shown only when both the OLT id and a numeric PON index are present.
internal class PonDetailDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing bundle or a missing key both give null.
        val oltId = backStackEntry.arguments?.getString("oltId")
        // Parsing never throws. For example, "3" gives 3, while "abc" or "99999999999" (beyond Int
        // range) give null.
        val ponIndex = backStackEntry.arguments?.getString("ponIndex")?.toIntOrNull()
        // Both values are required. If either is null nothing is composed.
        if (oltId != null && ponIndex != null) {
            PonDetailScreen(
                viewModel,
                navController,
                oltId,
                ponIndex
            )
        }
    }
}

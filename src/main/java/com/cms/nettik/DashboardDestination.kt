package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the dashboard destination in the main navigation graph.
internal class DashboardDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) :
    (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // Source location data for tooling is recorded against the current group before any
        // content is emitted.
        sourceInformation(composer, "C612@25445L41:MainActivity.kt#mpmox7")
        if (isTraceInProgress()) {
            traceEventStart(
                1304785313,
                changed,
                -1,
                "com.cms.nettik.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:612)"
            )
        }
        // The same view model and controller held by this object are passed on every
        // recomposition.
        DashboardScreen(viewModel, navController, composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

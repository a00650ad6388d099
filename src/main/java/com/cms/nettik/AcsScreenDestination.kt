package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the ACS overview destination in the main navigation graph.
internal class AcsScreenDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) :
    (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /**
     * Called by the navigation host whenever this destination composes. changed only feeds the
     * trace event, and the animation scope and back stack entry go unused here.
     */
    override operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C631@26985L39:MainActivity.kt#mpmox7")
        // The start here and the end below sit behind the same check, so they open and close a
        // matching event only while tracing is on.
        if (isTraceInProgress()) {
            traceEventStart(
                -30382997,
                changed,
                -1,
                "com.cms.nettik.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:631)"
            )
        }
        // 8 is the stability flag value of the view model parameter
        AcsScreenImpl(viewModel, navController, composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

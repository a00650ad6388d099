package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the hotspot destination in the main navigation graph.
internal class HotspotDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) :
    (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // Source location data for tooling is recorded against the current group before any
        // content is emitted.
        sourceInformation(composer, "C613@25540L39:MainActivity.kt#mpmox7")
        // The trace start and end are guarded by the same check, so nothing is recorded while
        // tracing is off.
        if (isTraceInProgress()) {
            traceEventStart(
                1554886592,
                changed,
                -1,
                "com.cms.nettik.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:613)"
            )
        }
        HotspotScreen(viewModel, navController, composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

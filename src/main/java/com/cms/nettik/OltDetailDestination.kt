package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the OLT detail destination; shown only when the route carries an OLT id.
internal class OltDetailDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) :
    (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C619@26038L48:MainActivity.kt#mpmox7")
        if (isTraceInProgress()) {
            traceEventStart(
                -1739675588,
                changed,
                -1,
                "com.cms.nettik.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:618)"
            )
        }
        // A missing bundle or a missing key both give null here.
        val oltId = backStackEntry.arguments?.getString("oltId")
        // Without an id nothing is composed and the destination stays empty. The trace event
        // opened above is still closed below.
        if (oltId != null) {
            OltDetailScreen(viewModel, navController, oltId, composer, 8)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

package com.cms.nettik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the PON detail destination; shown only when both the OLT id and a numeric PON index are present.
internal class PonDetailDestination(private val viewModel: MikroTikViewModel, private val navController: NavHostController) :
    (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C625@26469L58:MainActivity.kt#mpmox7")
        if (isTraceInProgress()) {
            traceEventStart(
                -1489574309,
                changed,
                -1,
                "com.cms.nettik.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:622)"
            )
        }
        // A missing bundle or a missing key both give null.
        val oltId = backStackEntry.arguments?.getString("oltId")
        // Parsing never throws. For example, "3" gives 3, while "abc" or "99999999999" (beyond Int
        // range) give null.
        val ponIndex = backStackEntry.arguments?.getString("ponIndex")?.toIntOrNull()
        // Both values are required. If either is null nothing is composed, but the trace event
        // opened above is still closed below.
        if (oltId != null && ponIndex != null) {
            PonDetailScreen(
                viewModel,
                navController,
                oltId,
                ponIndex,
                composer,
                8
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/*
 * Shows an icon button that pops the navigation back stack when tapped.
 */
package com.cms.nettik

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class PPPReportBackButton(
    private val nav: NavController
) {
    @Composable
    fun Content() {
        // The Boolean returned by popBackStack is not checked.
        IconButton(onClick = { nav.popBackStack() }) {
            pppReportBackIcon()
        }
    }
}

/*
 * Starts the app's Compose UI and routes between its screens. The activity sets the content to
 * App, which wraps everything in the theme and a surface. App creates a single view model and
 * passes it to MainNavigation. MainNavigation builds a route table that hands that view model and
 * the NavController to each destination. A live-report row shows the current report version in a
 * chip, and its dropdown writes the chosen version back to the view model.
 */
package com.cms.nettik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing is paired with safeDrawingPadding in App, so the content is inset
        // clear of the system bars.
        enableEdgeToEdge()
        setContent { App() }
    }
}

@Composable
fun App() {
    NettikTheme {
        Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // One view model for the activity, handed to every screen.
            val viewModel: MikroTikViewModel = viewModel()
            MainNavigation(viewModel)
        }
    }
}

@Composable
fun MainNavigation(viewModel: MikroTikViewModel) {
    // The controller is remembered, so the back stack survives recomposition.
    val navController = rememberNavController()
    // The login flag is read when this composes: a logged-in user lands on Dashboard, anyone else
    // on Login.
    val start = if (viewModel.isAppLoggedIn) Screen.Dashboard.route else Screen.Login.route
    NavHost(navController = navController, startDestination = start) {
        composable(Screen.Login.route) { LoginScreen(viewModel, navController) }
        composable(Screen.AppLogin.route) { AppLoginScreen(viewModel, navController) }
        // Each destination call returns a function, which is invoked here with the composable's
        // animation scope and its back-stack entry.
        composable(Screen.Dashboard.route) { DashboardDestination(viewModel, navController)(this, it) }
        composable(Screen.Settings.route) { SettingsDestination(viewModel, navController)(this, it) }
        composable(Screen.PPPoE.route) { PppoeDestination(viewModel, navController)(this, it) }
        composable(Screen.Hotspot.route) { HotspotDestination(viewModel, navController)(this, it) }
        composable(Screen.PPPReport.route) { PppReportDestination(viewModel, navController)(this, it) }
        composable(Screen.Branding.route) { BrandingScreen(viewModel, navController) }
        composable(Screen.Acs.route) { AcsScreenDestination(viewModel, navController)(this, it) }
        // The braces mark a path argument, so navigating to "acs_device/abc" matches this route
        // with deviceId set to "abc".
        composable("acs_device/{deviceId}") { AcsDeviceScreenDestination(viewModel, navController)(this, it) }
        // Only this route builds its screen without the view model.
        composable(Screen.TemplateEditor.route) { TemplateEditorScreen(navController) }
        composable(Screen.Olt.route) { OltDestination(viewModel, navController)(this, it) }
        composable("olt/{oltId}") { OltDetailDestination(viewModel, navController)(this, it) }
        // Two path arguments, so "pon/3/1" yields oltId "3" and ponIndex "1".
        composable("pon/{oltId}/{ponIndex}") { PonDetailDestination(viewModel, navController)(this, it) }
    }
}

@Composable
fun LazyItemScope.LiveReportItem(viewModel: MikroTikViewModel) {
    // collectAsState recomposes the row whenever the view model emits a new version string.
    val liveVersion by viewModel.liveReportVersion.collectAsState()
    // Menu visibility is local UI state and is reset to closed on each selection or dismissal.
    var versionMenuExpanded by remember { mutableStateOf(false) }

    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("LIVE REPORT", modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Black)
        // The Box gives the dropdown the chip as its anchor, so the menu opens beside the chip.
        Box {
            SuggestionChip(onClick = { versionMenuExpanded = true }, label = { LiveVersionLabel(liveVersion) }, modifier = Modifier.height(24.dp), icon = { LiveVersionIcon() }, shape = RoundedCornerShape(6.dp))
            DropdownMenu(expanded = versionMenuExpanded, onDismissRequest = { versionMenuExpanded = false }, modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
                // Each item stores one of "v7", "v6" or "disabled" and then closes the menu.
                DropdownMenuItem(text = { LiveVersionMenuV7() }, onClick = { viewModel.setLiveReportVersion("v7"); versionMenuExpanded = false })
                DropdownMenuItem(text = { LiveVersionMenuV6() }, onClick = { viewModel.setLiveReportVersion("v6"); versionMenuExpanded = false })
                DropdownMenuItem(text = { LiveVersionMenuDisabled() }, onClick = { viewModel.setLiveReportVersion("disabled"); versionMenuExpanded = false })
            }
        }
    }
}

@Composable
fun LiveVersionLabel(version: String) = Text(if (version == "disabled") "OFF" else version.uppercase(), fontSize = 10.sp)

@Composable
fun LiveVersionIcon() = Icon(Icons.Rounded.Bolt, contentDescription = null, tint = CyanAccent)

@Composable
fun LiveVersionMenuV7() = Text("RouterOS v7")

@Composable
fun LiveVersionMenuV6() = Text("RouterOS v6")

@Composable
fun LiveVersionMenuDisabled() = Text("Nonaktif")

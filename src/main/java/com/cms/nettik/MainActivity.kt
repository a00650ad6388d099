package com.cms.nettik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the composed content is laid out under the system bars.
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
    val navController = rememberNavController()
    val start = if (viewModel.isAppLoggedIn) Screen.Dashboard.route else Screen.Login.route
    NavHost(navController = navController, startDestination = start) {
        composable(Screen.Login.route) { LoginScreen(viewModel, navController) }
    }
}

/*
 * Two Compose screens around the app's own credentials. The first checks what the user types
 * through the view model and, on success, replaces itself with the dashboard. The second shows the
 * saved username and stores a new username and password pair. Both keep their fields and message
 * in remembered state, reject blank input before calling the view model, and report the outcome in
 * one message line.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

// The app's own login, checked by performAppLogin before any other screen opens.
@Composable
fun LoginScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    // These values live in remember, so they survive recomposition but reset when the screen is
    // left; a null message shows no message text.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Nettik", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Username") }, singleLine = true)
        OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The blank check runs first, so performAppLogin is only called with both fields filled; a
        // false result keeps the user here with an error message.
        Button(onClick = {
            if (user.isBlank() || pass.isBlank()) message = "Username dan password wajib diisi"
            else if (viewModel.performAppLogin(user, pass)) {
                // Popping up to the login route with inclusive set removes the login screen from
                // the back stack, so Back from the dashboard does not return here.
                navController.navigate(Screen.Dashboard.route) { popUpTo(Screen.Login.route) { inclusive = true } }
            } else message = "Username atau password salah"
        }) { Text("Login") }
    }
}

/** Changes the app's own login; the next login must use the new credentials. */
@Composable
fun AppLoginScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    // getSavedAppLogin is read once when the screen enters composition; its first element, the
    // stored username, is both shown and used as the field's starting value, while the password
    // field starts empty.
    val saved = remember { viewModel.getSavedAppLogin() }
    var user by remember { mutableStateOf(saved.first) }
    var pass by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(Screen.AppLogin.title, style = MaterialTheme.typography.headlineSmall)
        // This shows the value read when the screen opened, so it stays the same after saving
        // until the screen is entered again.
        Text("User tersimpan: ${saved.first}")
        OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Username baru") }, singleLine = true)
        OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Password baru") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        message?.let { Text(it) }
        Button(onClick = {
            if (user.isBlank() || pass.isBlank()) message = "Username dan password wajib diisi"
            else {
                // Saving stays on this screen and only sets the confirmation message; Kembali pops
                // back.
                viewModel.saveAppLogin(user, pass)
                message = "Kredensial login tersimpan"
            }
        }) { Text("Simpan") }
        TextButton(onClick = { navController.popBackStack() }) { Text("Kembali") }
    }
}

package com.allalia.delivery.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.local.SessionStore
import com.allalia.delivery.data.models.AuthResponse
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

@Composable
fun LoginScreen(sessionStore: SessionStore, appViewModel: AppViewModel, navController: NavHostController) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    AuthForm(
        title = "Sign in",
        fields = listOf("Username" to username, "Password" to password),
        submitLabel = "Sign in",
        switchLabel = "New here? Create an account",
        onSwitch = { navController.navigate(Routes.SIGNUP) },
        submit = { ApiClient.service.login(mapOf("username" to username.value.trim(), "password" to password.value)) },
        onSignedIn = { signedIn(it, sessionStore, appViewModel, navController) },
    )
}

/** Registers a new customer account and signs it in. */
@Composable
fun SignupScreen(sessionStore: SessionStore, appViewModel: AppViewModel, navController: NavHostController) {
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    AuthForm(
        title = "Create account",
        fields = listOf("Username" to username, "Email" to email, "Phone number" to phone, "Password" to password),
        submitLabel = "Sign up",
        switchLabel = "Already have an account? Sign in",
        onSwitch = { navController.popBackStack() },
        submit = {
            ApiClient.service.register(
                mapOf(
                    "username" to username.value.trim(),
                    "email" to email.value.trim(),
                    "phone_number" to phone.value.trim(),
                    "password" to password.value,
                )
            )
        },
        onSignedIn = { signedIn(it, sessionStore, appViewModel, navController) },
    )
}

private fun signedIn(auth: AuthResponse, sessionStore: SessionStore, appViewModel: AppViewModel, navController: NavHostController) {
    sessionStore.saveSession(auth.access, auth.refresh, auth.user)
    appViewModel.onLogin(auth.user)
    navController.navigate(Routes.MAIN) { popUpTo(Routes.LOGIN) { inclusive = true } }
}

/** A form of text fields (a field labelled "Password" is masked) that shows the server's error. */
@Composable
private fun AuthForm(
    title: String,
    fields: List<Pair<String, MutableState<String>>>,
    submitLabel: String,
    switchLabel: String,
    onSwitch: () -> Unit,
    submit: suspend () -> AuthResponse,
    onSignedIn: (AuthResponse) -> Unit,
) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Scaffold(topBar = { AllaliaTopBar(title) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            fields.forEach { (label, state) ->
                val secret = label == "Password"
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        try {
                            onSignedIn(submit())
                        } catch (e: HttpException) {
                            error.value = serverDetail(e) ?: "Request failed (${e.code()})."
                        } catch (_: Exception) {
                            error.value = "Could not reach the server."
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(submitLabel) }
            TextButton(onClick = onSwitch, modifier = Modifier.fillMaxWidth()) { Text(switchLabel) }
        }
    }
}

/** The "detail" message of a JSON error body, if there is one. */
private fun serverDetail(e: HttpException): String? = try {
    JSONObject(e.response()?.errorBody()?.string().orEmpty()).optString("detail").ifBlank { null }
} catch (_: Exception) {
    null
}

package com.example.ui.auth

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.greenAccent
import com.example.ui.auth.AuthScreenPieces as Pieces
import java.time.DateTimeException
import java.time.LocalDate
import java.time.Period

@Composable
fun AuthScreen(
    authState: AuthUiState,
    onLogin: (email: String, password: String) -> Unit,
    onRegister: (name: String, username: String, email: String, password: String, birthDate: String, avatarUri: Uri?) -> Unit,
    onSendPasswordReset: (email: String) -> Unit,
    onCreateSupportCase: (contact: String, details: String) -> Unit,
    onClearMessages: () -> Unit,
) {
    var english by rememberSaveable { mutableStateOf(false) }
    val strings = if (english) AuthStringsEn else AuthStringsPtBr
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var localError by remember { mutableStateOf<String?>(null) }
    var showSupport by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var day by rememberSaveable { mutableStateOf("") }
    var month by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }
    var showTerms by rememberSaveable { mutableStateOf(false) }
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) avatarUri = uri }
    // Each submit clears the previous outcome; a local check that fails shows its message and sends nothing.
    fun submit(error: String?, action: () -> Unit) {
        localError = error
        onClearMessages()
        if (error == null) action()
    }

    Column(
        Modifier.fillMaxSize().background(bentoBg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            FilterChip(selected = !english, onClick = { english = false }, label = Pieces.portugueseLabel)
            FilterChip(selected = english, onClick = { english = true }, label = Pieces.englishLabel)
        }
        Image(painterResource(R.drawable.ic_primegran_logo), null, Modifier.size(88.dp))
        Text(stringResource(R.string.app_name), color = bentoTextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(strings.subtitle, color = bentoTextSecondary)
        Spacer(Modifier.height(16.dp))
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf(strings.loginTab, strings.registerTab, strings.forgotTab).forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = {
                    tab = index
                    localError = null
                    onClearMessages()
                }, text = { Text(title) })
            }
        }
        Spacer(Modifier.height(16.dp))
        when (tab) {
            0 -> {
                AuthField(email, { email = it }, Pieces.loginEmailLabel, Pieces.loginEmailIcon, KeyboardType.Email)
                PasswordField(strings, password, { password = it }, Pieces.loginPasswordIcon)
                AuthButton(strings.loginButton, authState.isLoading) {
                    submit(emailError(strings, email) ?: strings.enterPassword.takeIf { password.isBlank() }) { onLogin(email, password) }
                }
            }
            1 -> {
                Box(
                    Modifier.size(88.dp).clip(CircleShape).background(bentoLightContainer).clickable { pickPhoto.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                    if (avatarUri != null) AsyncImage(avatarUri, strings.optionalPhoto, Modifier.fillMaxSize())
                    else Icon(Icons.Default.AddAPhoto, strings.optionalPhoto, tint = bentoPrimary)
                }
                Text(strings.optionalPhoto, color = bentoTextSecondary, fontSize = 12.sp)
                AuthField(name, { name = it }, { Text(strings.fullName) }, Pieces.fullNameIcon)
                Text(strings.birthDate, Modifier.fillMaxWidth().padding(top = 8.dp), color = bentoTextSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(Triple(day, strings.day, 2), Triple(month, strings.month, 2), Triple(year, strings.year, 4)).forEachIndexed { index, (value, label, length) ->
                        OutlinedTextField(
                            value,
                            { typed ->
                                val digits = typed.filter(Char::isDigit).take(length)
                                when (index) { 0 -> day = digits; 1 -> month = digits; else -> year = digits }
                            },
                            Modifier.weight(if (index == 2) 1.4f else 1f),
                            label = { Text(label) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
                AuthField(username, { username = it }, { Text(strings.username) }, Pieces.usernameIcon)
                AuthField(email, { email = it }, Pieces.registerEmailLabel, Pieces.registerEmailIcon, KeyboardType.Email)
                PasswordField(strings, password, { password = it }, Pieces.registerPasswordIcon, showStrength = true)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(acceptedTerms, { acceptedTerms = it })
                    Text(strings.acceptTermsPrefix, color = bentoTextPrimary, fontSize = 13.sp)
                    TextButton(onClick = { showTerms = true }) { Text(strings.termsLink) }
                }
                AuthButton(strings.registerButton, authState.isLoading) {
                    val birthDate = birthDate(day, month, year)?.takeIf { it.year >= 1900 && it <= LocalDate.now() }
                    submit(
                        strings.enterFullName.takeIf { name.isBlank() }
                            ?: (if (birthDate == null) strings.invalidBirthDate else strings.mustBe18.takeIf { Period.between(birthDate, LocalDate.now()).years < 18 })
                            ?: strings.invalidUsername.takeUnless { username.trim().matches(Regex("[A-Za-z0-9_.]{3,30}")) }
                            ?: emailError(strings, email)
                            ?: strings.weakPassword.takeUnless { isStrong(password) }
                            ?: strings.acceptTermsError.takeUnless { acceptedTerms }
                    ) { onRegister(name, username, email, password, birthDate.toString(), avatarUri) }
                }
            }
            else -> {
                Text(strings.resetInstruction, color = bentoTextSecondary)
                AuthField(email, { email = it }, { Text(strings.registeredEmail) }, Pieces.resetEmailIcon, KeyboardType.Email)
                AuthButton(strings.sendResetLink, authState.isLoading) {
                    submit(emailError(strings, email)) { onSendPasswordReset(email) }
                }
            }
        }
        (localError ?: authState.errorMessage)?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
        authState.successMessage?.let { Text(it, Modifier.padding(top = 12.dp), color = greenAccent) }
        TextButton(onClick = { showSupport = true }, Modifier.padding(top = 8.dp)) { Text(strings.needSupport) }
    }

    if (showTerms) {
        AlertDialog(
            onDismissRequest = { showTerms = false },
            title = { Text(strings.termsTitle) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    strings.terms.forEach { (title, body) ->
                        Text(title, fontWeight = FontWeight.Bold)
                        Text(body, Modifier.padding(bottom = 8.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { acceptedTerms = true; showTerms = false }) { Text(strings.accept) } },
            dismissButton = { TextButton(onClick = { showTerms = false }) { Text(strings.back) } },
        )
    }
    if (showSupport) SupportRequestDialog(strings, onCreateSupportCase) { showSupport = false }
}

@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = label, leadingIcon = leadingIcon, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
private fun PasswordField(
    strings: AuthStrings,
    value: String,
    onValueChange: (String) -> Unit,
    leadingIcon: @Composable () -> Unit,
    showStrength: Boolean = false,
) {
    var visible by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(strings.password) },
        leadingIcon = leadingIcon,
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                Icon(
                    if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    if (visible) strings.hidePassword else strings.showPassword,
                )
            }
        },
        supportingText = if (showStrength) {
            { Text(if (isStrong(value)) strings.strongPassword else strings.passwordHint) }
        } else null,
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

@Composable
private fun AuthButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, Modifier.fillMaxWidth().padding(top = 16.dp).height(48.dp), enabled = !loading) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(text)
    }
}

private fun emailError(strings: AuthStrings, email: String): String? = when {
    email.isBlank() -> strings.enterEmail
    !email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> strings.invalidEmail
    else -> null
}

private fun isStrong(password: String) = password.trim().length >= 8 && password.any(Char::isLetter) && password.any(Char::isDigit)

private fun birthDate(day: String, month: String, year: String): LocalDate? = try {
    LocalDate.of(year.toInt(), month.toInt(), day.toInt())
} catch (e: NumberFormatException) {
    null
} catch (e: DateTimeException) {
    null
}

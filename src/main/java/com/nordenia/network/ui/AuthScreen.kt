package com.nordenia.network.ui

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.AuthStore
import java.util.Calendar
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The request body the sign-in steps send. */
internal fun body(vararg pairs: Pair<String, Any>): JSONObject =
    JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

/**
 * Shared answer handling of the sign-in steps: tokens sign the person in; otherwise the answer
 * names the next step with its ticket, where a code went and a line to show.
 */
internal fun applyAuthAnswer(
    ticket: MutableState<String>,
    code: MutableState<String>,
    sentTo: MutableState<String>,
    notice: MutableState<String>,
    stage: MutableState<String>,
    r: JSONObject
) {
    r.optJSONObject("tokens")?.let { AuthStore.saveTokens(it); return }
    ticket.value = r.optString("ticket")
    // The next step starts with an empty code field.
    code.value = ""
    sentTo.value = r.optString("sentTo")
    notice.value = r.optString("notice")
    stage.value = r.optString("step").ifBlank { stage.value }
}

/** The signed-out screen: sign in, reset a password, sign up, browser sign-in and sample data. */
@Composable
fun AuthScreen(callbackError: String? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stage = remember { mutableStateOf(AuthPreview.stage ?: "identifier") }
    val identifier = remember { mutableStateOf("") }
    val display = remember { mutableStateOf("") }
    val ticket = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val codeMode = remember { mutableStateOf("signin") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val backup = remember { mutableStateOf("") }
    val upEmail = remember { mutableStateOf("") }
    val upCode = remember { mutableStateOf("") }
    val proof = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    val first = remember { mutableStateOf("") }
    val last = remember { mutableStateOf("") }
    val local = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // One step at a time; a failed step shows the server's text.
    fun attempt(step: suspend () -> Unit) {
        if (busy.value) return
        error.value = ""
        busy.value = true
        scope.launch {
            try {
                step()
            } catch (e: Exception) {
                error.value = e.message ?: "Something went wrong"
            } finally {
                busy.value = false
            }
        }
    }

    fun back() {
        error.value = ""
        notice.value = ""
        stage.value = "identifier"
    }

    val hour = AuthPreview.hour ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val greeting = when (hour) {
        in 5..11 -> "Good morning"
        in 12..17 -> "Good afternoon"
        else -> "Good evening"
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brand.wallpaper)
            .systemBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SanityLogo(40.dp)
            Spacer(Modifier.height(4.dp))
            when (stage.value) {
                "password" -> {
                    AuthTitle(if (display.value.isNotBlank()) "Welcome back, ${display.value}" else greeting)
                    AuthLine(identifier.value)
                    AuthField(password, "Password", secret = true)
                    AuthButton("Sign in", busy.value) {
                        attempt { signinPassword(identifier, password, ticket, code, sentTo, notice, stage) }
                    }
                    AuthLink("Email me a code instead") {
                        attempt { requestSignInCode(identifier, ticket, sentTo, codeMode, code, password, stage) }
                    }
                    AuthLink("Forgot password?") {
                        attempt { requestPasswordReset(identifier, ticket, sentTo, codeMode, code, stage) }
                    }
                    AuthLink("Back") { back() }
                }
                "code" -> {
                    AuthTitle(if (codeMode.value == "reset") "Reset your password" else "Enter your code")
                    AuthLine(if (sentTo.value.isNotBlank()) "We sent a code to ${sentTo.value}" else "We emailed you a code")
                    AuthField(code, "Code")
                    AuthButton("Continue", busy.value) {
                        attempt { signinCode(ticket, code, sentTo, notice, stage) }
                    }
                    AuthLink("Send a new code") { attempt { resendSignInCode(ticket, notice) } }
                    AuthLink("Back") { back() }
                }
                "backup" -> {
                    AuthTitle("Confirm your backup email")
                    AuthField(backup, "Backup email")
                    AuthButton("Continue", busy.value) {
                        attempt { signinBackup(ticket, backup, code, sentTo, notice, stage) }
                    }
                    AuthLink("Back") { back() }
                }
                "set-password" -> {
                    AuthTitle("Choose a new password")
                    AuthField(password, "New password", secret = true)
                    AuthButton("Save password", busy.value) {
                        attempt { setPassword(ticket, password, code, sentTo, notice, stage) }
                    }
                    AuthLink("Back") { back() }
                }
                "signup" -> {
                    AuthTitle("Create your account")
                    when {
                        proof.value.isNotBlank() -> {
                            AuthField(first, "First name")
                            AuthField(last, "Last name")
                            AuthField(local, "Handle")
                            AuthField(password, "Password", secret = true)
                            AuthButton("Create account", busy.value) {
                                attempt { finishSignUp(first, last, local, upEmail, proof, password) }
                            }
                        }
                        codeSent.value -> {
                            AuthLine("We sent a code to ${upEmail.value.trim().lowercase()}")
                            AuthField(upCode, "Code")
                            AuthButton("Verify", busy.value) {
                                attempt { verifySignupEmail(upEmail, upCode, proof, codeSent) }
                            }
                            AuthLink("Send another code") { attempt { sendSignUpCode(upEmail, error, upCode) } }
                        }
                        else -> {
                            AuthField(upEmail, "Email")
                            AuthButton("Send code", busy.value) {
                                attempt { sendSignUpCodeOnce(upEmail, codeSent, error, upCode) }
                            }
                        }
                    }
                    AuthLink("I have an account") { back() }
                }
                else -> {
                    AuthTitle(greeting)
                    AuthLine("Sign in with your email or handle")
                    AuthField(identifier, "Email or handle")
                    AuthButton("Continue", busy.value) {
                        attempt { startSignin(identifier.value, display, ticket, sentTo, stage) }
                    }
                    AuthLink("Create an account") {
                        error.value = ""
                        stage.value = "signup"
                    }
                    AuthLink("Sign in in the browser") {
                        CustomTabsIntent.Builder().setShowTitle(true).build()
                            .launchUrl(ctx, AuthStore.buildAuthorizeUri())
                    }
                    AuthLink("Try it with sample data") { AuthStore.demo() }
                }
            }
            if (notice.value.isNotBlank()) AuthLine(notice.value)
            // A step's own error, else the last browser sign-in callback's.
            val shown = error.value.ifBlank { callbackError.orEmpty() }
            if (shown.isNotBlank()) {
                Text(shown, color = Color(0xFFE5484D), fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun AuthTitle(text: String) {
    Text(text, color = Brand.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun AuthLine(text: String) {
    Text(text, color = Brand.muted, fontSize = 14.sp)
}

@Composable
private fun AuthField(state: MutableState<String>, placeholder: String, secret: Boolean = false) {
    BasicTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.panel)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = TextStyle(color = Brand.text, fontSize = 15.sp),
        singleLine = true,
        cursorBrush = SolidColor(Brand.accent),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Box {
                if (state.value.isEmpty()) Text(placeholder, color = Brand.muted, fontSize = 15.sp)
                inner()
            }
        }
    )
}

@Composable
private fun AuthButton(text: String, busy: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(CircleShape)
            .background(if (busy) Brand.accent.copy(alpha = 0.4f) else Brand.accent)
            .tap { if (!busy) onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Brand.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun AuthLink(text: String, onClick: () -> Unit) {
    Text(
        text,
        color = Brand.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.tap { onClick() }
    )
}

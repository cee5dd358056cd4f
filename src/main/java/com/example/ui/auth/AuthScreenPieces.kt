/*
 * Holds prebuilt composable lambdas in one object that auth screen widgets can take as slot
 * content: short text labels and Material icons. Each lambda is created once with the object, so
 * callers reuse the same instance rather than building a new lambda on every recomposition. Field
 * icons are tinted with BentoPrimary, while the three media icons keep the default tint and are
 * sized to 16 dp.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.BentoPrimary

internal object AuthScreenPieces {
    /**
     * The PT-BR and EN labels are literal strings, not string resources, so they read the same in
     * every locale.
     */
    internal val portugueseLabel: @Composable () -> Unit = {
        Text("PT-BR")
    }

    internal val englishLabel: @Composable () -> Unit = {
        Text("EN")
    }

    internal val loginEmailLabel: @Composable () -> Unit = {
        Text("E-mail")
    }

    /**
     * Each icon passes a null content description, so accessibility services treat it as
     * decorative and the neighbouring label must carry the meaning.
     */
    internal val loginEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, null, tint = BentoPrimary)
    }

    internal val loginPasswordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null, tint = BentoPrimary)
    }

    internal val fullNameIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Badge, null, tint = BentoPrimary)
    }

    internal val usernameIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AlternateEmail, null, tint = BentoPrimary)
    }

    /**
     * This has the same content as loginEmailLabel but is a separate instance, so the login and
     * register labels can change independently.
     */
    internal val registerEmailLabel: @Composable () -> Unit = {
        Text("E-mail")
    }

    internal val registerEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, null, tint = BentoPrimary)
    }

    internal val registerPasswordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null, tint = BentoPrimary)
    }

    internal val resetEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, null, tint = BentoPrimary)
    }

    /**
     * The modifier is passed as the third positional argument of Icon, and with no tint given, the
     * icon takes the content colour of the surrounding scope.
     */
    internal val photoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Image, null, Modifier.size(16.dp))
    }

    internal val videoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Videocam, null, Modifier.size(16.dp))
    }

    internal val fileIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AttachFile, null, Modifier.size(16.dp))
    }
}

/*
 * Supplies the fixed icons and placeholder text used by the call screen's controls and message
 * composer, each wrapped once in a composable lambda instance held by this object. Since the
 * object creates every value once, callers get the same lambda on each recomposition. Each slot
 * takes no parameters and draws one Material icon or one Text with a Portuguese label.
 */
package com.example.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.greenAccent
import com.example.ui.theme.textPrimaryDark
import com.example.ui.theme.textSecondaryDark

@Suppress("ktlint:standard:max-line-length", "UNCHECKED_CAST")
internal object CallScreenPieces {
  /**
   * Each key passed to composableLambdaInstance differs from the others in this object, so a new
   * entry needs a key not already used here.
   */
  internal val minimizeIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = 1367275849,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Minimizar chamada",
        modifier = Modifier.size(26.dp),
        tint = textPrimaryDark,
      )
  } as @Composable (() -> Unit)

  /**
   * No tint is passed, so Icon draws with the content colour of whatever contains it.
   */
  internal val cancelCallIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = -1979399701,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Cancelar chamada",
        modifier = Modifier.size(32.dp),
      )
  } as @Composable (() -> Unit)

  internal val switchCameraIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = 1456717403,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.Cameraswitch,
        contentDescription = "Trocar Câmera",
        modifier = Modifier.size(28.dp),
        tint = greenAccent,
      )
  } as @Composable (() -> Unit)

  internal val chatIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = -417335743,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.Chat,
        contentDescription = "Enviar mensagem",
        modifier = Modifier.size(28.dp),
        tint = textPrimaryDark,
      )
  } as @Composable (() -> Unit)

  /**
   * Same CallEnd glyph as cancelCallIcon but at 28.dp and with a different description, so
   * accessibility services can tell ending a call from cancelling one.
   */
  internal val endCallIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = 1457480878,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Encerrar chamada",
        modifier = Modifier.size(28.dp),
      )
  } as @Composable (() -> Unit)

  /**
   * With no size modifier this icon takes Icon's default size, unlike the sized icons above.
   */
  internal val closeComposerIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = -1718780483,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Fechar",
        tint = textSecondaryDark,
      )
  } as @Composable (() -> Unit)

  /**
   * No style or colour is given, so the text inherits both from where the slot is placed.
   */
  internal val messagePlaceholder: @Composable (() -> Unit) = composableLambdaInstance(
      key = -1712042672,
      tracked = false
  ) @Composable {
      Text(
        text = "Escreva sem sair da chamada",
      )
  } as @Composable (() -> Unit)

  internal val sendIcon: @Composable (() -> Unit) = composableLambdaInstance(
      key = 1238434905,
      tracked = false
  ) @Composable {
      Icon(
        imageVector = Icons.Default.Send,
        contentDescription = "Enviar mensagem",
      )
  } as @Composable (() -> Unit)
}

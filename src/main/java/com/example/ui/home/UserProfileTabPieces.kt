/*
 * Holds ready-made composable lambdas for a user profile screen: a title, cards, a badge, a back
 * icon and button labels, with Portuguese text and theme colors. Each piece is a val holding one
 * lambda, so callers pass the same instance into a slot instead of writing a composable function.
 * The two card pieces put their matching text lambda into a Surface as its content. Pieces with a
 * LazyItemScope receiver only run inside a lazy list item, and the RowScope ones only run in
 * row-scoped slots.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

object UserProfileTabPieces {
  internal val profilePhotoTitle: @Composable () -> Unit = {
    Text(
        text = "Foto de perfil",
        color = bentoTextPrimary,
        fontWeight = FontWeight.Bold
    )
  }

  /**
   * The noPublicationsText reference is read when this lambda runs, not when the object
   * initializes, so it works even though that property is declared later.
   */
  internal val noPublicationsCard: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier,
        shape = RoundedCornerShape(16.dp),
        color = bentoCardBg,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, bentoBorder),
        content = noPublicationsText
    )
  }

  /**
   * fillMaxWidth comes before padding, so the text spans the card's width and sits 18dp inside its
   * edges.
   */
  internal val noPublicationsText: @Composable () -> Unit = {
    Text(
        text = "Nenhuma publicacao ainda",
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        color = bentoTextSecondary,
    )
  }

  /**
   * The icon has no content description because the "Ver foto" text next to it already names the
   * action for accessibility.
   */
  internal val viewPhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Image,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(text = "Ver foto", fontWeight = FontWeight.Bold)
  }

  /**
   * Unlike noPublicationsCard, this card has no border and fills the item's width itself, so it
   * depends on no padding from its text.
   */
  internal val blockedNoticeCard: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = bentoLightContainer,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
        border = null,
        content = blockedNoticeText
    )
  }

  internal val blockedNoticeText: @Composable () -> Unit = {
    Text(
        text = "Usuario bloqueado. Ele nao consegue mandar mensagens nem ligar para voce.",
        modifier = Modifier.padding(14.dp),
        color = redCallReject,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * It has no receiver, so it can go into any composable content slot, not only a row or list
   * item.
   */
  internal val privateAccountBadge: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(
          imageVector = Icons.Filled.Lock,
          contentDescription = null,
          modifier = Modifier.size(15.dp),
          tint = bentoTextMuted,
      )
      // The spacer gives a fixed 6dp gap between the lock and the label, since Arrangement.Start
      // adds no spacing of its own.
      Spacer(Modifier.width(6.dp))
      Text(
          text = "Conta privada",
          color = bentoTextSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
      )
    }
  }

  /**
   * The description is set because this icon carries no text label, so screen readers need it to
   * announce the back action.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Voltar",
        tint = bentoTextPrimary,
    )
  }

  internal val viewStoryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.PlayCircle,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(text = "Ver story", fontWeight = FontWeight.Bold)
  }

  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Fechar")
  }

  /**
   * The color is fixed to white and ignores the content color of its container, while
   * closeButtonText takes its color from the surrounding button.
   */
  internal val closePhotoButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Fechar", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }
}

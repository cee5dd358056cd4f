/*
 * Exposes lower-case, read-only aliases for the theme colors. Each is a getter with no backing
 * field, so every read returns the current capitalised value and stores no copy of it.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Lower-case names that the ui files import, standing for the colors of Color.kt
// ---------------------------------------------------------------------------
val bentoBg: Color get() = BentoBg
val bentoPrimary: Color get() = BentoPrimary
val bentoBlueContainer: Color get() = BentoBlueContainer
val bentoOnBlueContainer: Color get() = BentoOnBlueContainer
val bentoPurpleContainer: Color get() = BentoPurpleContainer
val bentoOnPurpleContainer: Color get() = BentoOnPurpleContainer
val bentoNeutralContainer: Color get() = BentoNeutralContainer
val bentoLightContainer: Color get() = BentoLightContainer
val bentoCardBg: Color get() = BentoCardBg
val bentoBorder: Color get() = BentoBorder
val bentoTextPrimary: Color get() = BentoTextPrimary
val bentoTextSecondary: Color get() = BentoTextSecondary
val bentoTextMuted: Color get() = BentoTextMuted
/**
 * These last four aliases have no bento prefix and follow the same getter pattern.
 */
val greenAccent: Color get() = GreenAccent
val redCallReject: Color get() = RedCallReject
val textPrimaryDark: Color get() = TextPrimaryDark
val textSecondaryDark: Color get() = TextSecondaryDark

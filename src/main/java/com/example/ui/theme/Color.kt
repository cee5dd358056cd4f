/*
 * Defines the app palette as getter properties that pick one of two ARGB values from
 * PrimeThemeState.darkMode on every read, so no color is cached. darkMode is Compose snapshot
 * state, so a composable that reads any getter during composition is recomposed when the mode
 * flips. Legacy names either forward to a Bento getter or keep their own pair, and
 * RedCallRejectDark has a single fixed value.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Derived colors
// All colors dynamically follow darkMode via PrimeThemeState.
// ---------------------------------------------------------------------------
val BentoBg: Color get() = if (PrimeThemeState.darkMode) Color(0xFF12091C) else Color(0xFFF8F3FF)
/**
 * For example, BentoPrimary yields 0xFF6F28C8 when darkMode is false and 0xFFD8B8FF when it is
 * true; the leading 0xFF is full alpha.
 */
val BentoPrimary: Color get() = if (PrimeThemeState.darkMode) Color(0xFFD8B8FF) else Color(0xFF6F28C8)
val BentoBlueContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFF3B1465) else Color(0xFFE9D9FF)
/**
 * BentoOnBlueContainer and BentoOnPurpleContainer return the same pair, so text on either
 * container matches in each mode.
 */
val BentoOnBlueContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFFF8F3FF) else Color(0xFF2A064F)
val BentoPurpleContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFF4F1E82) else Color(0xFFD8B8FF)
val BentoOnPurpleContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFFF8F3FF) else Color(0xFF2A064F)
val BentoAmberContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFF5B3B13) else Color(0xFFFDF1E1)
val BentoOnAmberContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFFFFF4DF) else Color(0xFF321A00)
val BentoNeutralContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFF2A2034) else Color(0xFFE9E0F2)
val BentoLightContainer: Color get() = if (PrimeThemeState.darkMode) Color(0xFF24162F) else Color(0xFFF1E8FF)
val BentoCardBg: Color get() = if (PrimeThemeState.darkMode) Color(0xFF1A1024) else Color(0xFFFFFFFF)
val BentoBorder: Color get() = if (PrimeThemeState.darkMode) Color(0xFF3A2A49) else Color(0xFFD9C7EE)
val BentoTextPrimary: Color get() = if (PrimeThemeState.darkMode) Color(0xFFF8F3FF) else Color(0xFF21152D)
val BentoTextSecondary: Color get() = if (PrimeThemeState.darkMode) Color(0xFFCAB7D9) else Color(0xFF5A4A68)
val BentoTextMuted: Color get() = if (PrimeThemeState.darkMode) Color(0xFF9C8CAA) else Color(0xFF81708E)
/**
 * In light mode this is white, the same as BentoCardBg; in dark mode it is the separate
 * 0xFF170D20.
 */
val BentoNavBg: Color get() = if (PrimeThemeState.darkMode) Color(0xFF170D20) else Color(0xFFFFFFFF)

// ---------------------------------------------------------------------------
// Legacy aliases
// ---------------------------------------------------------------------------
val GreenPrimary: Color get() = BentoPrimary
/**
 * GreenAccent keeps its own pair instead of forwarding, so it differs from BentoPrimary in both
 * modes.
 */
val GreenAccent: Color  get() = if (PrimeThemeState.darkMode) Color(0xFF66E391) else Color(0xFF23A455)
val GreenLight: Color   get() = BentoBlueContainer

val RedCallReject: Color get() = if (PrimeThemeState.darkMode) Color(0xFFFFB4AB) else Color(0xFFBA1A1A)

// Dark variants
val RedCallRejectDark: Color get() = Color(0xFF93000A)
/**
 * These forward to Bento getters, so despite the Dark suffix they return light values while
 * darkMode is false.
 */
val WhatsAppDarkBg: Color    get() = BentoBg
val WhatsAppCardDark: Color  get() = BentoCardBg
val WhatsAppHeaderDark: Color get() = BentoCardBg
val WhatsAppNavDark: Color   get() = BentoNavBg
val TextPrimaryDark: Color   get() = BentoTextPrimary
val TextSecondaryDark: Color get() = BentoTextSecondary
val BorderDark: Color        get() = BentoBorder

// Call screen gradient
val CallScreenBgStart: Color get() = if (PrimeThemeState.darkMode) Color(0xFF09030F) else Color(0xFF2A064F)
/**
 * The light-mode gradient reuses the light values of BentoOnBlueContainer and BentoPrimary.
 */
val CallScreenBgEnd: Color   get() = if (PrimeThemeState.darkMode) Color(0xFF30104F) else Color(0xFF6F28C8)

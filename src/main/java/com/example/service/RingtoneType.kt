/*
 * Each constant carries a title string; NotificationSettings stores a constant by its name, and
 * RingtonePlayer plays three from URIs and synthesizes the other six.
 */
package com.example.service

/**
 * Represents different call ringtones available in the application.
 */
enum class RingtoneType(val title: String) {
    NATIVE_SYSTEM("Toque Padrão do Sistema"),
    CUSTOM_WHATSAPP("Toque WhatsApp Classic"),
    CUSTOM_SOUND("Personalizado"),
    DIGITAL_WAVE("Digital Wave Electro"),
    MARIMBA_RETRO("Marimba Synth Flow"),
    BELL_PULSE("Bell Pulse Chime"),
    ACOUSTIC_MELODY("Acoustic Ring Melody"),
    CYBER_PHONE("Cyber Call Neon"),
    FUTURE_RETRO("Future Retro 80s")
}

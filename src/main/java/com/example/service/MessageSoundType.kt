/*
 * Lists the message sound choices, each with a display title.
 */
package com.example.service

enum class MessageSoundType(val title: String) {
    SYSTEM_DEFAULT("Som Padrao"),
    CUSTOM_SOUND("Personalizado")
}

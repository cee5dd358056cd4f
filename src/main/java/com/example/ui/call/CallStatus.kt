/*
 * Names the four states a call moves through, starting at IDLE.
 */
package com.example.ui.call

enum class CallStatus {
    IDLE, INCOMING, OUTGOING, CONNECTED
}

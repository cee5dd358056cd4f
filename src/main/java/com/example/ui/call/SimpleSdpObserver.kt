/*
 * Gives all four SdpObserver callbacks empty bodies; being open, subclasses override only the
 * callbacks they need.
 */
package com.example.ui.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SimpleSdpObserver : SdpObserver {
  override fun onCreateSuccess(description: SessionDescription) = Unit

  override fun onSetSuccess() = Unit

  override fun onCreateFailure(error: String) = Unit

  override fun onSetFailure(error: String) = Unit
}

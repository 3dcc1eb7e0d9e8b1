/*
 * Calling it releases any ringing player and cancels a pending timed stop.
 */
package com.galvetia.imdevice

class ImDeviceModuleStopRinging : (Array<out Any?>) -> Unit {
  override fun invoke(it: Array<out Any?>) {
    // The arguments are ignored; the call only stops the notification sound.
    ImNotifications.stopSound()
  }
}

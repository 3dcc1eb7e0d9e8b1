/*
 * Marks notifications as no longer in the foreground and stops any notification sound.
 */
package com.galvetia.imdevice

class ImDeviceModuleOnActivityEntersBackground: () -> Unit {
  override fun invoke() {
    ImNotifications.foreground = false
    ImNotifications.stopSound()
  }
}

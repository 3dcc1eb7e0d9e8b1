/*
 * Flags the foreground state and the call service as backgrounded, stops sound, and refreshes the
 * bubble of any current CallService instance.
 */
package com.galvetia.imdevice

class ImDeviceModuleOnUserLeavesActivity: () -> Unit {
  override fun invoke() {
    ImNotifications.foreground = false
    ImNotifications.stopSound()
    CallService.background = true
    CallService.instance?.updateBubble()
  }
}

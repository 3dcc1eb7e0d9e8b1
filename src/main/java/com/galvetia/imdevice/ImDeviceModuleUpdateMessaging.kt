/*
 * Stores the connection flag on MessageService, then gives the result of acknowledge, or null when
 * no service instance exists.
 */
package com.galvetia.imdevice

class ImDeviceModuleUpdateMessaging : (Array<out Any?>) -> Any? {
  override fun invoke(it: Array<out Any?>): Any? {
    // Throws ClassCastException unless the first argument is a Boolean.
    val alive = it[0] as Boolean
    // The flag is recorded even when acknowledge is skipped for a missing instance.
    MessageService.connected = alive
    return MessageService.instance?.acknowledge(alive)
  }
}

/*
 * The promise form of the messaging update. It resolves with null after the flag is stored, and a
 * failed cast throws before it resolves.
 */
package com.galvetia.imdevice

import expo.modules.kotlin.Promise

class ImDeviceModuleUpdateMessagingWithPromise : ((Array<out Any?>, Promise) -> Unit) {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val alive = args[0] as Boolean
    // The flag is stored even when no MessageService instance exists.
    MessageService.connected = alive
    MessageService.instance?.acknowledge(alive)
    promise.resolve(null)
  }
}

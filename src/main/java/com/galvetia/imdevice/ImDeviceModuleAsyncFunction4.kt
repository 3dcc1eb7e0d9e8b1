package com.galvetia.imdevice

import expo.modules.kotlin.Promise

class ImDeviceModuleAsyncFunction4 : ((Array<out Any?>, Promise) -> Unit) {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    // The promise argument itself is read as the connection flag
    val alive = (promise as Any as Boolean)
    // The flag is stored even when no MessageService instance exists.
    MessageService.connected = alive
    MessageService.instance?.acknowledge(alive)
  }
}

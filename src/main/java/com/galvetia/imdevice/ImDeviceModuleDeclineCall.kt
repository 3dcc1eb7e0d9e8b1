/*
 * Stores the declined call id in the module's pendingDecline field, then emits a callDecline event
 * whose payload is empty.
 */
package com.galvetia.imdevice

internal class ImDeviceModuleDeclineCall(private val module: ImDeviceModule): (String) -> Unit {
  override fun invoke(id: String) {
    module.pendingDecline = id
    module.sendEvent("callDecline", mapOf())
  }
}

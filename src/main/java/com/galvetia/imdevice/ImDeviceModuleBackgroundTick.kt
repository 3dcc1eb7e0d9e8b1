/*
 * Emits a backgroundTick event with an empty payload on every invocation.
 */
package com.galvetia.imdevice

internal class ImDeviceModuleBackgroundTick(private val module: ImDeviceModule): () -> Unit {
  override fun invoke() {
    module.sendEvent("backgroundTick", mapOf())
  }
}

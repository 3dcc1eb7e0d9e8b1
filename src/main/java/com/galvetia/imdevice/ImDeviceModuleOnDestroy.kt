/*
 * Resets shared notification and message-service fields, then stops the call service, clears
 * incoming-call notifications and stops sound.
 */
package com.galvetia.imdevice

import android.content.Intent
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class ImDeviceModuleOnDestroy(private val builder: ModuleDefinitionBuilder, private val module: ImDeviceModule): () -> Unit {
  override fun invoke() {
    ImNotifications.declined = null
    MessageService.pulse = null
    MessageService.stopped = null
    // The field resets above sit outside runCatching, so they happen even if a step here throws; a
    // failure is swallowed and skips the remaining steps.
    runCatching {
      module.context.stopService(Intent(module.context, CallService::class.java))
      ImNotifications.clearIncoming(module.context)
      ImNotifications.stopSound()
    }
  }
}

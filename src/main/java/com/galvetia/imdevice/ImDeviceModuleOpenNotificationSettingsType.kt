/*
 * A stateless singleton. The nullable type admits a JSON null, which the host passes as null.
 */
package com.galvetia.imdevice

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ImDeviceModuleOpenNotificationSettingsType : () -> KType {
  /**
   * The type is nullable String, so null is an accepted value here.
   */
  override fun invoke() = typeOf<String?>()
}

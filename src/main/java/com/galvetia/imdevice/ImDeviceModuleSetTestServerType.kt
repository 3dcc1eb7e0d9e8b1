/*
 * A stateless singleton that returns an identical String KType each time it is invoked.
 */
package com.galvetia.imdevice

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ImDeviceModuleSetTestServerType : () -> KType {
  /**
   * Supplies the reflected KType for a non-null String.
   */
  override fun invoke() = typeOf<String>()
}

package com.galvetia.imdevice

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A stateless singleton. JSON booleans arrive as Boolean, which matches this type.
 */
object ImDeviceModuleTestAlertType : () -> KType {
  /**
   * Supplies the reflected KType for a non-null Boolean.
   */
  override fun invoke() = typeOf<Boolean>()
}

package com.galvetia.imdevice

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A stateless singleton. Double matches the host turning script numbers into Double values.
 */
object ImDeviceModuleUpdateCallRemainingType : () -> KType {
  /**
   * Supplies the reflected KType for a non-null kotlin.Double.
   */
  override fun invoke() = typeOf<kotlin.Double>()
}

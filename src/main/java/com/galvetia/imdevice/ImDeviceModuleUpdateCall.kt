/*
 * Casts three arguments and passes them to CallService.instance.update. A wrong type throws
 * ClassCastException before anything changes.
 */
package com.galvetia.imdevice

class ImDeviceModuleUpdateCall : (Array<out Any?>) -> Any? {
  override fun invoke(it: Array<out Any?>): Any? {
    val caller = it[0] as String
    val status = it[1] as String
    // Any Number is accepted; the later toLong truncates, so 12.9 becomes 12.
    val remaining = (it[2] as Number).toDouble()
    // Yields null when no call service is running
    return CallService.instance?.update(caller, status, remaining.toLong())
  }
}

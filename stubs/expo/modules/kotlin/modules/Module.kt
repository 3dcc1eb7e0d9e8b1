// Stand-in for expo-modules-core's Module: the base of a native module that the app's
// JavaScript calls and listens to.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  /** The app's listener, which receives every event that the module sends. */
  var listener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) = listener(name, body)

  abstract fun definition(): ModuleDefinitionBuilder
}

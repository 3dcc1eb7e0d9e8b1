// Stand-in for expo-modules-core's Promise, which an asynchronous function settles.
package expo.modules.kotlin

/**
 * Has only resolve, whereas expo-modules-core's Promise also has reject.
 */
interface Promise {
  fun resolve(value: Any?)
}

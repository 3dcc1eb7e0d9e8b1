// Stand-in for expo-modules-core's Queues: the thread that a function runs on.
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }

// Stand-in for React Native's Arguments and WritableMap: the data handed to JavaScript.
package com.facebook.react.bridge

class WritableMap : HashMap<String, Any?>()

object Arguments {
  fun createMap() = WritableMap()
}

// Stand-in for React Native's ReactHost: it starts the app's JavaScript runtime, whose
// ReactContext it then holds, and tells its listeners when that context is ready.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactContext

class ReactHost(private val application: Context) {
  var currentReactContext: ReactContext? = null
    private set
  private val listeners = mutableListOf<ReactInstanceEventListener>()

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners += listener
  }

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners -= listener
  }

  /**
   * Builds the context and tells listeners synchronously, whereas React Native's start runs
   * asynchronously and returns a task.
   */
  fun start() {
    if (currentReactContext != null) return
    val context = ReactContext(application)
    currentReactContext = context
    listeners.toList().forEach { it.onReactContextInitialized(context) }
  }
}

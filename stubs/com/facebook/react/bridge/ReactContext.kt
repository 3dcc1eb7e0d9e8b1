// Stand-in for React Native's ReactContext: the context of the JavaScript runtime, with the
// lifecycle state and the activity that the app reports to it.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState

class ReactContext(base: Context) : ContextWrapper(base) {
  var lifecycleState = LifecycleState.BEFORE_CREATE
  var currentActivity: Activity? = null
}

// Stand-in for expo-modules-core's AppContext: what a module reaches of the app that loads it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext

class AppContext(val reactContext: Context?) {
  val currentActivity: Activity? get() = (reactContext as? ReactContext)?.currentActivity
}

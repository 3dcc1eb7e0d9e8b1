// Stand-in for React Native's ReactApplication: the app that owns the JavaScript runtime.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}

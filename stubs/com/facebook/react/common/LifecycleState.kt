// Stand-in for React Native's LifecycleState, the state of the app's activity.
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

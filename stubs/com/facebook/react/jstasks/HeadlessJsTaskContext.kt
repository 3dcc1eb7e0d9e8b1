// Stand-in for React Native's HeadlessJsTaskContext: one per React context, it keeps the
// headless JavaScript tasks that it started until they finish.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap

class HeadlessJsTaskContext private constructor() {
  private var lastId = 0
  val runningTasks = mutableMapOf<Int, HeadlessJsTaskConfig>()

  /**
   * Ignores timeout and isAllowedInForeground, unlike React Native, which enforces both.
   */
  fun startTask(config: HeadlessJsTaskConfig): Int = (++lastId).also { runningTasks[it] = config }

  fun isTaskRunning(id: Int) = id in runningTasks

  fun finishTask(id: Int) {
    runningTasks -= id
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}

/*
 * Runs a foreground service that keeps a headless JS task named "ImMessageReception" running for
 * background message reception, with an ongoing notification that shows whether the service is
 * online. onStartCommand checks the stored enabled and allowed flags, goes foreground, takes a
 * 30-second partial wake lock, starts a 20-second heartbeat, and starts the task now or once the
 * React host has a context. acknowledge records a heartbeat, sets the online state and releases
 * the wake lock. The heartbeat and network callbacks re-acquire the lock briefly and mark the
 * service offline when acknowledgements stop or the network is lost, and onDestroy undoes each
 * step.
 */
package com.galvetia.imdevice

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

/** Owns one ReactHost lifecycle involving HeadlessJS, a bounded wakelock, and network observation. */
class MessageService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var wakeLock: PowerManager.WakeLock? = null
  private var reactListener: ReactInstanceEventListener? = null
  private var taskContext: HeadlessJsTaskContext? = null
  private var taskId: Int? = null
  private var taskStarted = false
  private var networkRegistered = false
  private var destroyed = false
  /**
   * Elapsed-realtime timestamp of the last acknowledge; 0 means none yet, and the heartbeat then
   * skips its staleness check.
   */
  var lastHeartbeat = 0L
    private set
  /**
   * Copied from the companion flag when the instance is built; it picks the notification text, and
   * update re-posts the notification only when it changes.
   */
  private var online = connected

  /**
   * Reschedules itself every 20 seconds until onDestroy clears the handler.
   */
  private val heartbeat = object : Runnable {
    override fun run() {
      // Re-acquire the wake lock while the reception task is running.
      if (taskId != null) holdForWork()
      pulse?.invoke()
      // An acknowledge at 100 s checked at 161 s gives 61 s > 60 s, so the service is marked
      // offline.
      if (lastHeartbeat > 0L && SystemClock.elapsedRealtime() - lastHeartbeat > 60_000L) update(false)
      handler.postDelayed(this, 20_000L)
    }
  }

  /**
   * Network callbacks post to the main-thread handler so that they change state on the same thread
   * as the heartbeat; onAvailable never sets online back to true, which only acknowledge does.
   */
  private val network = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      handler.post {
        holdForWork()
        pulse?.invoke()
      }
    }
    override fun onLost(network: Network) {
      handler.post {
        update(false)
        pulse?.invoke()
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(NotificationChannel(CHANNEL, "后台消息接收 / Background reception", NotificationManager.IMPORTANCE_LOW).apply {
        setShowBadge(false)
        setSound(null, null)
      })
    }
    // A failed registration does not stop onCreate, and networkRegistered keeps onDestroy from
    // unregistering a callback that was never registered.
    runCatching {
      getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(network)
      networkRegistered = true
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A disabled or disallowed reception policy stops the service.
    if (!enabled(this) || !allowed(this)) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
      } else {
        startForeground(ID, notification())
      }
      // Later start commands to the same instance only refresh the foreground notification and
      // create no second wake lock, heartbeat or task.
      if (!taskStarted) {
        taskStarted = true
        // Non-reference-counted lock, held for the startup window.
        wakeLock = getSystemService(PowerManager::class.java).newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "$packageName:message-reception",
        ).also {
          // A single release frees the lock however many times holdForWork has re-acquired it.
          it.setReferenceCounted(false)
          it.acquire(30_000L)
        }
        handler.postDelayed(heartbeat, 20_000L)
        val application = application as ReactApplication
        val host = requireNotNull(application.reactHost)
        // Starts reception now if the host already has a context; otherwise registers a one-shot
        // listener and starts the host.
        host.currentReactContext?.also(::startReception) ?: run {
          val listener = object : ReactInstanceEventListener {
            override fun onReactContextInitialized(context: ReactContext) {
              // Start reception on the main-thread handler.
              host.removeReactInstanceEventListener(this)
              reactListener = null
              handler.post {
                // The service may have been destroyed or reception turned off between
                // initialization and this posted block.
                if (!destroyed && enabled(this@MessageService)) {
                  try {
                    startReception(context)
                  } catch (error: RuntimeException) {
                    Log.e("ImReception", "Unable to restore reception", error)
                    stopSelf()
                  }
                }
              }
            }
          }
          reactListener = listener
          host.addReactInstanceEventListener(listener)
          host.start()
        }
      }
      // If the system restarts the service, onStartCommand checks the flags again.
      return START_STICKY
    } catch (error: RuntimeException) {
      Log.e("ImReception", "Unable to start reception", error)
      stopSelf()
      return START_NOT_STICKY
    }
  }

  /**
   * Starts the task with empty arguments, a timeout of 0 and permission to run in the foreground,
   * and keeps its id so the heartbeat holds the wake lock while it runs and onDestroy can finish
   * it.
   */
  fun startReception(reactContext: ReactContext) {
    taskContext = HeadlessJsTaskContext.getInstance(reactContext).also { context ->
      taskId = context.startTask(HeadlessJsTaskConfig("ImMessageReception", Arguments.createMap(), 0, true))
    }
  }

  /**
   * Rebuilt by update whenever online changes, so the text always follows the current state.
   */
  private fun notification(): Notification =
    NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.sym_action_chat)
      .setContentTitle("全进IM · 后台消息接收")
      .setContentText(if (online) "已连接，可接收消息和语音来电" else "正在连接，请检查网络和后台用电设置")
      .setContentIntent(ImNotifications.launchIntent(this, ID))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .build()

  fun acknowledge(connected: Boolean) {
    lastHeartbeat = SystemClock.elapsedRealtime()
    update(connected)
    // JavaScript has acknowledged, so release the CPU hold.
    wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
  }

  /**
   * Does nothing before the lock exists or after destroy; because the lock is not
   * reference-counted, each call sets a new timeout.
   */
  fun holdForWork(timeout: Long = 5_000L) {
    wakeLock?.acquire(timeout)
  }

  private fun update(connected: Boolean) {
    if (online == connected) return
    online = connected
    getSystemService(NotificationManager::class.java).notify(ID, notification())
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // The app's task was removed, so it is no longer in the foreground.
    ImNotifications.setForeground(false)
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Set first so a React initialization callback that arrives later does nothing.
    destroyed = true
    instance = null
    // Resets the shared flag so the next instance starts offline.
    connected = false
    handler.removeCallbacksAndMessages(null)
    reactListener?.let { (application as ReactApplication).reactHost?.removeReactInstanceEventListener(it) }
    reactListener = null
    stopped?.invoke()
    // Finishes the task only if it is still running.
    taskId?.let { id -> taskContext?.takeIf { it.isTaskRunning(id) }?.finishTask(id) }
    taskId = null
    taskContext = null
    wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
    wakeLock = null
    if (networkRegistered) {
      runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(network) }
    }
    ImNotifications.clearIncoming(this)
    ImNotifications.stopSound()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?) = null

  companion object {
    const val ID = 41003
    const val CHANNEL = "im_connection"
    /**
     * instance is set in onCreate and cleared in onDestroy; pulse runs on each heartbeat and
     * network change, and stopped runs on destroy.
     */
    var instance: MessageService? = null
    var pulse: (() -> Unit)? = null
    var stopped: (() -> Unit)? = null
    var connected = false

    /**
     * Both flags are stored in the "im_reception" preferences: enabled defaults to false and
     * allowed to true; the setters write synchronously with commit and return Unit.
     */
    fun enabled(context: Context) =
      context.getSharedPreferences("im_reception", Context.MODE_PRIVATE).getBoolean("enabled", false)
    fun setEnabled(context: Context, enabled: Boolean) =
      context.getSharedPreferences("im_reception", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit().let {}
    fun allowed(context: Context) =
      context.getSharedPreferences("im_reception", Context.MODE_PRIVATE).getBoolean("allowed", true)
    fun setAllowed(context: Context, allowed: Boolean) =
      context.getSharedPreferences("im_reception", Context.MODE_PRIVATE).edit().putBoolean("allowed", allowed).commit().let {}
  }
}

/*
 * Provides an Expo native module that links the JavaScript side to Android messaging, call and
 * notification services. Notification taps and call answer or decline actions are stored in
 * pending fields and announced by events, and JavaScript then collects each one through a "take"
 * function. Lifecycle hooks keep the foreground flags of ImNotifications and CallService in step
 * with the activity. OnCreate installs the callbacks that MessageService and ImNotifications use
 * to send events, and OnDestroy removes them. Most functions run on the main queue, and the
 * permission and settings functions report device state or open the matching system screen.
 */
package com.galvetia.imdevice

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ImDeviceModule : Module() {
  /**
   * Read on each access; requireNotNull throws if the React context is gone, so every function
   * that touches context fails rather than using a stale one.
   */
  internal val context: Context get() = requireNotNull(appContext.reactContext)
  private var pendingAnswer: String? = null
  internal var pendingDecline: String? = null
  private var pendingNotification: Map<String, String>? = null

  /**
   * Handles intents delivered while the activity already exists. A call answer and a notification
   * target can both come from one intent, and each sends its own event.
   */
  private fun captureNotification(intent: Intent?) {
    intent?.getStringExtra("imAnswerCall")?.let {
      pendingAnswer = it
      // Removing the extra keeps a second read of this same intent from reporting the answer
      // again.
      intent.removeExtra("imAnswerCall")
      sendEvent("callAnswer", emptyMap())
    }

    // Returns here when the intent carries no target, after the answer check has already run.
    val target = NotificationTarget.take(context, intent) ?: return
    pendingNotification = target
    sendEvent("notificationOpened", emptyMap())
  }

  override fun definition() = ModuleDefinition {
    Name("ImDevice")

    Events(
      "backgroundTick",
      "backgroundStopped",
      "notificationOpened",
      "callAnswer",
      "callDecline"
    )

    OnNewIntent { intent -> captureNotification(intent) }

    // Each "take" function hands out the pending value once and then clears it.
    AsyncFunction("takeNotificationTarget") {
      // Also consults the current activity's launch intent, but a target stored by
      // captureNotification wins when both exist.
      val current = NotificationTarget.take(context, appContext.currentActivity?.intent)
      val result = pendingNotification ?: current
      pendingNotification = null
      result
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("takeCallAnswer") {
      val intent = appContext.currentActivity?.intent
      // A cold start leaves the answer only in the launch intent, so the intent is used when no
      // pending answer was captured.
      val result = pendingAnswer ?: intent?.getStringExtra("imAnswerCall")
      pendingAnswer = null
      // Clearing the extra makes a second call return null instead of the same answer.
      intent?.removeExtra("imAnswerCall")
      result
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("takeCallDecline") {
      val result = pendingDecline
      pendingDecline = null
      result
    }.runOnQueue(Queues.MAIN)

    OnCreate {
      ImNotifications.setDeclined { payload ->
        if (pendingDecline == null) pendingDecline = payload
        sendEvent("callDecline", emptyMap())
      }
      // Sets the initial foreground flag, because the lifecycle hooks below only report later
      // changes.
      ImNotifications.foreground =
        (context as? ReactContext)?.lifecycleState == LifecycleState.RESUMED
      MessageService.pulse = { sendEvent("backgroundTick", emptyMap()) }
      MessageService.stopped = { sendEvent("backgroundStopped", emptyMap()) }
    }

    AsyncFunction("startMessaging") {
      // Does nothing unless reception is allowed and the React context is resumed, and the promise
      // still resolves in that case.
      if (MessageService.allowed(context) &&
        (context as? ReactContext)?.lifecycleState == LifecycleState.RESUMED
      ) {
        ImNotifications.foreground = true
        MessageService.setEnabled(context, true)
        ContextCompat.startForegroundService(context, Intent(context, MessageService::class.java))
      }
    }.runOnQueue(Queues.MAIN)

    // Withdrawing permission also disables messaging, stops the service and clears incoming-call
    // notifications. Granting it only stores the flag.
    AsyncFunction("setReceptionAllowed") { allowed: Boolean ->
      MessageService.setAllowed(context, allowed)
      if (!allowed) {
        MessageService.setEnabled(context, false)
        context.stopService(Intent(context, MessageService::class.java))
        ImNotifications.clearIncoming(context)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopMessaging") {
      MessageService.setEnabled(context, false)
      context.stopService(Intent(context, MessageService::class.java))
      ImNotifications.stopSound()
      ImNotifications.clearIncoming(context)
      ImNotifications.clearMessages(context)
    }.runOnQueue(Queues.MAIN)

    // The flag is stored statically so a service started later can read it. A running instance is
    // told at once.
    AsyncFunction("updateMessaging") { connected: Boolean ->
      MessageService.connected = connected
      MessageService.instance?.acknowledge(connected)
    }.runOnQueue(Queues.MAIN)

    // JavaScript numbers arrive as Double, and toLong truncates any fraction of the sequence.
    AsyncFunction("notifyIncomingCall") { channel: String, caller: String, sequence: Double ->
      if (MessageService.enabled(context)) {
        MessageService.instance?.holdForWork()
        ImNotifications.incoming(context, channel, caller, sequence.toLong())
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearIncomingCall") {
      ImNotifications.clearIncoming(context)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("ringForeground") { channel: String, sequence: Double ->
      ImNotifications.foregroundRinging(context, channel, sequence.toLong())
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopRinging") {
      ImNotifications.stopSound()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("testAlert") { call: Boolean ->
      if (call) {
        // The true flag selects the call sound for a short test ring. The false branch posts a
        // sample message notification instead.
        ImNotifications.playSound(context, true, 3_000)
      } else {
        ImNotifications.message(context, "preview", "全进IM · 提醒测试", "这是一条测试通知", true)
      }
    }.runOnQueue(Queues.MAIN)

    Function("getTestServer") {
      // Runs synchronously and returns null when no server has been saved.
      context.getSharedPreferences("im_preview", Context.MODE_PRIVATE).getString("server", null)
    }

    // commit writes synchronously; if it returns false, check throws and the promise is rejected.
    AsyncFunction("setTestServer") { server: String ->
      check(
        context.getSharedPreferences("im_preview", Context.MODE_PRIVATE)
          .edit()
          .putString("server", server)
          .commit()
      )
    }

    // Silences the ringtone and removes the incoming-call notification before the call service
    // starts.
    AsyncFunction("startCall") {
      ImNotifications.stopSound()
      ImNotifications.clearIncoming(context)
      ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopCall") {
      context.stopService(Intent(context, CallService::class.java))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("updateCall") {
      caller: String,
      status: String,
      remaining: Double ->
      CallService.instance?.update(caller, status, remaining.toLong())
    }.runOnQueue(Queues.MAIN)

    // ImNotifications.channels runs before the channel importance lookups below.
    AsyncFunction("permissions") {
      ImNotifications.channels(context)
      val manager = context.getSystemService(NotificationManager::class.java)
      // On API 26 and above, an importance is null when that channel does not exist. A
      // lastHeartbeat of 0 counts as no heartbeat, and with lastHeartbeat 100_000 and
      // elapsedRealtime 150_000 the age is 50_000, so the service is healthy.
      mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "receptionAllowed" to MessageService.allowed(context),
        "fullScreenAllowed" to DeviceSettings.fullScreenAllowed(context),
        "fullScreenRequired" to (Build.VERSION.SDK_INT >= 34),
        "messageImportance" to if (Build.VERSION.SDK_INT >= 26) {
          manager.getNotificationChannel("im_messages_v3")?.importance
        } else NotificationManager.IMPORTANCE_HIGH,
        "callImportance" to if (Build.VERSION.SDK_INT >= 26) {
          manager.getNotificationChannel("im_incoming_calls_v2")?.importance
        } else NotificationManager.IMPORTANCE_HIGH,
        "overlay" to Settings.canDrawOverlays(context),
        "notifications" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
        "messages" to ImNotifications.enabled(context, "im_messages_v3"),
        "incomingCalls" to ImNotifications.enabled(context, "im_incoming_calls_v2"),
        "backgroundConnection" to (MessageService.instance != null),
        // Healthy when the last heartbeat is less than a minute old.
        "backgroundHealthy" to (
          MessageService.instance?.lastHeartbeat
            ?.takeIf { it > 0 && SystemClock.elapsedRealtime() - it < 60_000 } != null
          ),
        "batteryExempt" to context.getSystemService(PowerManager::class.java)
          .isIgnoringBatteryOptimizations(context.packageName),
        "backgroundRestricted" to (
          Build.VERSION.SDK_INT >= 28 &&
            context.getSystemService(ActivityManager::class.java).isBackgroundRestricted
          ),
        "messageSound" to ImNotifications.soundStatus(context, false),
        "callSound" to ImNotifications.soundStatus(context, true)
      )
    }

    AsyncFunction("openOverlaySettings") {
      DeviceSettings.open(
        context,
        Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          "package:${context.packageName}".toUri()
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }.runOnQueue(Queues.MAIN)

    // "messages" and "calls" are aliases for the real channel IDs, any other string is used as a
    // channel ID, and null opens the app-level notification page.
    AsyncFunction("openNotificationSettings") { channel: String? ->
      val id = when (channel) {
        "messages" -> "im_messages_v3"
        "calls" -> "im_incoming_calls_v2"
        else -> channel
      }
      val intent = if (Build.VERSION.SDK_INT >= 26) {
        Intent(
          if (id == null) Settings.ACTION_APP_NOTIFICATION_SETTINGS
          else Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        ).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).apply {
          if (id != null) putExtra(Settings.EXTRA_CHANNEL_ID, id)
        }
      } else {
        // Below API 26 there are no channels, so the app details screen is opened instead.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}".toUri())
      }
      DeviceSettings.open(context, intent)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openBatterySettings") {
      DeviceSettings.open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }.runOnQueue(Queues.MAIN)

    // The full-screen intent permission screen exists only from API 34, and earlier versions get
    // the app details screen.
    AsyncFunction("openFullScreenSettings") {
      DeviceSettings.open(
        context,
        if (Build.VERSION.SDK_INT >= 34) {
          Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "package:${context.packageName}".toUri()
          )
        } else DeviceSettings.details(context)
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openAppSettings") {
      DeviceSettings.open(context, DeviceSettings.details(context))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("notifyMessage") {
      key: String,
      title: String,
      body: String,
      target: String ->
      if (MessageService.enabled(context)) {
        MessageService.instance?.holdForWork()
        // Runs only when messaging is enabled. holdForWork is called on a running service before
        // the notification is posted.
        ImNotifications.message(context, key, title, body, target = target)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearMessages") {
      ImNotifications.clearMessages(context)
    }.runOnQueue(Queues.MAIN)

    // Returning to the foreground removes the incoming-call notification and tells CallService to
    // refresh its bubble.
    OnActivityEntersForeground {
      ImNotifications.foreground = true
      ImNotifications.clearIncoming(context)
      CallService.background = false
      CallService.instance?.updateBubble()
    }

    // A user-leave signal can arrive while the activity is still resumed, so the flag changes only
    // when it is not.
    OnUserLeavesActivity {
      val resumed = context.let {
        it is ReactContext && it.currentActivity != null &&
          it.lifecycleState == LifecycleState.RESUMED
      }
      if (!resumed) {
        ImNotifications.foreground = false
        // Sends a tick so JavaScript runs its background work at the moment of leaving.
        sendEvent("backgroundTick", emptyMap())
      }
    }

    OnActivityEntersBackground {
      ImNotifications.foreground = false
      if (MessageService.enabled(context)) {
        MessageService.instance?.holdForWork()
      }
      // Sound is stopped whether or not messaging is enabled.
      ImNotifications.stopSound()
      // Set after the sound stops so CallService treats the app as backgrounded.
      CallService.background = true
    }

    // Drops the callbacks first so the decline handler and the service no longer send events
    // through this destroyed module.
    OnDestroy {
      ImNotifications.setDeclined {}
      MessageService.pulse = null
      MessageService.stopped = null
      // If messaging is disabled, nothing more happens after the callbacks are cleared.
      if (!MessageService.enabled(context)) return@OnDestroy
      if (Build.VERSION.SDK_INT >= 26) {
        context.getSystemService(NotificationManager::class.java)
          .createNotificationChannel(ImNotifications.messagePulse(context))
      }
      // When messaging stays enabled, the pulse channel is created on API 26 and above and
      // PulseReceiver is broadcast to.
      context.sendBroadcast(Intent(context, PulseReceiver::class.java))
    }
  }
}

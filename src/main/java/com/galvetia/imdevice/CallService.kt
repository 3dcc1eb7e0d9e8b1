/*
 * Runs the voice call as a foreground service with an ongoing notification on its own silent,
 * low-importance channel. While the shared background flag is set and overlays are allowed, it
 * also shows a floating bubble. update stores the caller, status and remaining seconds, then
 * re-posts the notification under the same ID and refreshes the bubble. Other code reaches the
 * service through the static instance, which is set in onCreate and cleared in onDestroy.
 */
package com.galvetia.imdevice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat

/** Keeps the voice call in the foreground, with its notification and, while the app is away, a bubble. */
class CallService : Service() {
  private var caller = "全进IM · 语音通话"
  private var status = "正在连接"
  private var remaining = 0L
  private var bubble: TextView? = null

  override fun onCreate() {
    super.onCreate()
    // Set before any start command, so update calls from outside can reach the service once it is
    // created.
    instance = this
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL, "语音通话 / Voice call", NotificationManager.IMPORTANCE_LOW).apply {
          // With a null sound the channel makes no sound, so call updates stay quiet.
          setSound(null, null)
        }
      )
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (Build.VERSION.SDK_INT >= 34) {
      // On API 34 and later a foreground service must state its type. The microphone type is given
      // here.
      startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(ID, notification())
    }
    // If the process is killed, the system does not recreate the service.
    return START_NOT_STICKY
  }

  fun update(caller: String, status: String, remaining: Long) {
    this.caller = caller
    this.status = status
    this.remaining = remaining
    // Reuses ID, so the call notification is replaced rather than duplicated. setOnlyAlertOnce
    // keeps the replacement from alerting again.
    getSystemService(NotificationManager::class.java).notify(ID, notification())
    updateBubble()
  }

  /** The status and the remaining time as m:ss. */
  private fun text() = "$status ${remaining / 60}:${"%02d".format(remaining % 60)}"

  private fun notification(): Notification =
    NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.sym_action_call)
      .setContentTitle(caller)
      .setContentText(text())
      .setContentIntent(ImNotifications.launchIntent(this, ID))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .build()

  /** Shows the bubble while the app is in the background and overlays are allowed, else removes it. */
  fun updateBubble() {
    val manager = getSystemService(WindowManager::class.java)
    // The bubble is removed whenever either condition fails. Callers decide when to re-check,
    // since it is not updated on its own.
    if (!background || !Settings.canDrawOverlays(this)) {
      bubble?.let(manager::removeView)
      bubble = null
      return
    }
    // The view is created and added only once, then reused, so later updates only change its text.
    val view = bubble ?: TextView(this).also {
      it.setBackgroundColor(0xE02E7D32.toInt())
      it.setTextColor(Color.WHITE)
      it.setPadding(24, 16, 24, 16)
      // A tap sends the same launch intent as the call notification.
      it.setOnClickListener { ImNotifications.launchIntent(this, ID).send() }
      @Suppress("DEPRECATION")
      val type = if (Build.VERSION.SDK_INT >= 26) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else WindowManager.LayoutParams.TYPE_PHONE
      manager.addView(
        it,
        WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          type,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
      )
      bubble = it
    }
    view.text = "$caller\n${text()}"
  }

  override fun onDestroy() {
    instance = null
    bubble?.let(getSystemService(WindowManager::class.java)::removeView)
    bubble = null
    // STOP_FOREGROUND_REMOVE also takes down the call notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?) = null

  companion object {
    const val ID = 41004
    const val CHANNEL = "im_call"
    var instance: CallService? = null
    var background = false
  }
}

/*
 * Posts and clears the app's message and incoming-call notifications, creating their
 * high-importance channels first, and plays ringing or alert sounds. There is one MediaPlayer at a
 * time and one main-thread handler for timed stops. play always stops the previous sound first,
 * and stopSound also cancels any pending timed stop. foreground suppresses message notifications
 * unless forced, and declined is called when the decline action of an incoming call is received.
 * Message notifications share one ID and are kept apart by their key as tag. The incoming call
 * uses a fixed ID with no tag, so a new call replaces the previous one.
 */
package com.galvetia.imdevice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Message and incoming-call notifications, their channels, and the ringing and alert sounds. */
object ImNotifications {
  const val MESSAGES = "im_messages_v3"
  const val CALLS = "im_incoming_calls_v2"
  const val PULSE = "im_pulse"
  const val MESSAGE_ID = 41001
  const val INCOMING_ID = 41002
  /**
   * With FLAG_UPDATE_CURRENT, an intent equal to an existing one under the same request code
   * replaces that one's extras instead of creating a second PendingIntent.
   */
  private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

  /** Message notifications are not posted while the app is in the foreground, unless forced. */
  @JvmField var foreground = false

  /** Receives the channel of a call declined from its notification. */
  @JvmField var declined: ((String) -> Unit)? = null

  /**
   * Timed stops run on the main thread. stopSound clears every message queued on this handler.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds the one sound that can play. play releases the old player before it sets a new one.
   */
  private var player: MediaPlayer? = null

  fun setForeground(foreground: Boolean) {
    this.foreground = foreground
  }

  fun setDeclined(callback: (String) -> Unit) {
    declined = callback
  }

  fun channels(context: Context) {
    // Below API 26 there are no channels, and the sound comes from each notification.
    if (Build.VERSION.SDK_INT < 26) return
    context.getSystemService(NotificationManager::class.java).createNotificationChannels(
      listOf(
        channel(MESSAGES, "新消息 / Messages", false),
        channel(CALLS, "语音来电 / Incoming calls", true),
      )
    )
  }

  private fun channel(id: String, name: String, call: Boolean) =
    NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply { setSound(sound(call), attributes(call)) }

  /** The low-importance channel of the notification that PulseReceiver posts. */
  fun messagePulse(context: Context) =
    NotificationChannel(PULSE, "后台接收提醒 / Reception reminder", NotificationManager.IMPORTANCE_LOW)

  /**
   * On API 26 and later, a channel that does not exist yet counts as disabled, just like one set
   * to IMPORTANCE_NONE.
   */
  fun enabled(context: Context, channelId: String) =
    NotificationManagerCompat.from(context).areNotificationsEnabled() && (
      Build.VERSION.SDK_INT < 26 ||
        context.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId)
          ?.importance.let { it != null && it != NotificationManager.IMPORTANCE_NONE }
      )

  private fun open(context: Context) =
    requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

  /** Opens the app's launch activity. */
  fun launchIntent(context: Context, requestCode: Int): PendingIntent =
    PendingIntent.getActivity(context, requestCode, open(context), FLAGS)

  fun message(
    context: Context,
    key: String,
    title: String,
    body: String,
    force: Boolean = false,
    target: String? = null,
  ) {
    if (foreground && !force) return
    channels(context)
    // Without a target, this is the plain launch intent.
    val data = target?.let { NotificationTarget.uri(context, it, key) }
    // Every message uses request code MESSAGE_ID, so intents with the same data share one
    // PendingIntent and are updated in place. A different target gives different data and so a
    // separate PendingIntent.
    val intent = PendingIntent.getActivity(context, MESSAGE_ID, open(context).setData(data), FLAGS)
    notify(
      context, key, MESSAGE_ID,
      NotificationCompat.Builder(context, MESSAGES)
        .setSmallIcon(android.R.drawable.sym_action_chat)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(intent)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .build()
    )
  }

  fun clearMessages(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // Every message notification is cancelled, whatever its tag, and incoming-call and other
    // notifications are left alone.
    manager.activeNotifications.filter { it.id == MESSAGE_ID }.forEach { manager.cancel(it.tag, it.id) }
  }

  fun incoming(context: Context, channel: String, caller: String, sequence: Long) {
    channels(context)
    // Three request codes per call, so that one call's intents never replace another's.
    val code = (sequence % 100_000).toInt() * 3
    // For sequence 123456, code is 23456 × 3 = 70368. Open, answer and decline then use 70368,
    // 70369 and 70370.
    val open = launchIntent(context, code)
    val answer = PendingIntent.getActivity(context, code + 1, open(context).putExtra("imAnswerCall", channel), FLAGS)
    val decline = PendingIntent.getBroadcast(
      context, code + 2, Intent(context, DeclineReceiver::class.java).putExtra("channel", channel), FLAGS
    )
    notify(
      context, null, INCOMING_ID,
      NotificationCompat.Builder(context, CALLS)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(caller)
        .setContentText("语音来电 / Incoming voice call")
        .setContentIntent(open)
        .setFullScreenIntent(open, true)
        .addAction(android.R.drawable.sym_call_incoming, "接听 / Answer", answer)
        .addAction(android.R.drawable.sym_call_missed, "拒绝 / Decline", decline)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .build()
    )
  }

  fun clearIncoming(context: Context) {
    // Cancels only the notification posted with a null tag and INCOMING_ID, which is how incoming
    // posts it.
    context.getSystemService(NotificationManager::class.java).cancel(INCOMING_ID)
  }

  private fun notify(context: Context, tag: String?, id: Int, notification: Notification) {
    context.getSystemService(NotificationManager::class.java).notify(tag, id, notification)
  }

  /** Rings with the call sound until stopSound. */
  fun foregroundRinging(context: Context, channel: String, sequence: Long) {
    // Only the call flag is passed to play. No stop is scheduled, so the ringing goes on until
    // stopSound.
    play(context, true)
  }

  /** Plays the call or message sound for durationMs. */
  fun playSound(context: Context, call: Boolean, durationMs: Long) {
    play(context, call)
    // Posted after play, because play calls stopSound and that would remove the stop right away.
    handler.postDelayed(::stopSound, durationMs)
  }

  private fun play(context: Context, call: Boolean) {
    stopSound()
    player = MediaPlayer().apply {
      setAudioAttributes(attributes(call))
      setDataSource(context, sound(call))
      // The sound loops, so it lasts exactly until a stop, not for the length of the clip.
      isLooping = true
      prepare()
      start()
    }
  }

  fun stopSound() {
    // Removes every pending callback, so a stop scheduled by an earlier playSound cannot cut off a
    // later sound.
    handler.removeCallbacksAndMessages(null)
    player?.release()
    player = null
  }

  private fun sound(call: Boolean) =
    if (call) Settings.System.DEFAULT_RINGTONE_URI else Settings.System.DEFAULT_NOTIFICATION_URI

  private fun attributes(call: Boolean) = AudioAttributes.Builder()
    .setUsage(if (call) AudioAttributes.USAGE_NOTIFICATION_RINGTONE else AudioAttributes.USAGE_NOTIFICATION)
    .build()

  /** "silent" or "vibrate" by the ringer mode, "muted" when the sound's stream is at 0, else "normal". */
  fun soundStatus(context: Context, call: Boolean): String {
    val audio = context.getSystemService(AudioManager::class.java)
    // The ringer mode is checked first, so a silent device reports "silent" even when the stream
    // volume is also 0.
    return when {
      audio.ringerMode == AudioManager.RINGER_MODE_SILENT -> "silent"
      audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
      audio.getStreamVolume(if (call) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION) == 0 -> "muted"
      else -> "normal"
    }
  }
}

/** The decline action of the incoming-call notification. */
class DeclineReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // The notification is cleared even when the intent has no channel extra or no callback is set.
    // The callback runs only when both exist.
    ImNotifications.clearIncoming(context)
    intent.getStringExtra("channel")?.let { ImNotifications.declined?.invoke(it) }
  }
}

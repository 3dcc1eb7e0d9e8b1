/*
 * Posts one auto-cancel notification under its own ID on the PULSE channel whenever this receiver
 * gets a broadcast. A tap opens the launch activity with ID as the request code, and posting again
 * replaces the earlier notification rather than adding one.
 */
package com.galvetia.imdevice

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Tells the user, once the app is closed, that background reception goes on. */
class PulseReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    context.getSystemService(NotificationManager::class.java).notify(
      ID,
      NotificationCompat.Builder(context, ImNotifications.PULSE)
        .setSmallIcon(android.R.drawable.sym_action_chat)
        .setContentTitle("全进IM · 后台消息接收")
        .setContentText("应用已关闭，后台消息接收仍在继续")
        .setContentIntent(ImNotifications.launchIntent(context, ID))
        .setAutoCancel(true)
        .build()
    )
  }

  companion object {
    const val ID = 41005
  }
}

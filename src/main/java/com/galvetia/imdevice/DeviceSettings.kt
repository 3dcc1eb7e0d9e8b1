/*
 * Builds and opens system settings intents. open adds NEW_TASK because the context may not be an
 * activity, and if nothing handles the intent it opens the app's details screen instead. If the
 * details screen is also missing, the exception reaches the caller. fullScreenAllowed is true
 * below API 34, and from 34 on it asks the NotificationManager.
 */
package com.galvetia.imdevice

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.net.toUri

/** Opens system settings screens, falling back to the app's details screen. */
object DeviceSettings {
  fun fullScreenAllowed(context: Context) =
    Build.VERSION.SDK_INT < 34 || context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

  fun details(context: Context) =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}".toUri())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

  fun open(context: Context, intent: Intent) {
    try {
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (error: ActivityNotFoundException) {
      context.startActivity(details(context))
    }
  }
}

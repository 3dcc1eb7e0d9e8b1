/*
 * Replays script lines through Host and checks the exact lines it prints, covering the call
 * service's notification and overlay bubble and the settings shortcuts. Because report prints only
 * what changed, an expected list that holds only the function result means nothing visible
 * changed. JUnit builds a new test instance for each method, so each test gets a new Host, whose
 * constructor resets the static service state.
 */
package com.galvetia.imdevice

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import com.galvetia.imdevice.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The voice call with its bubble, and the settings shortcuts. */
@RunWith(RobolectricTestRunner::class)
class CallAndSettingsTest {
  private val host = Host()
  private val update = """["updateCall", "Ann", "通话中", 75]"""
  /**
   * The values come from update. Seventy-five seconds is shown as 1:15 in both the notification
   * and the bubble.
   */
  private val shown = "notification #41004 posted: im_call \"Ann\" \"通话中 1:15\""
  private val bubble = "overlay shown: \"Ann\n通话中 1:15\""

  @Test
  fun callRunsInTheForegroundWithItsBubble() {
    // Sets a ringtone playing, so the next step can show that starting the call stops it.
    host.run("""["ringForeground", "ch", 1]""")
    assertEquals(
      listOf(
        "startCall -> null", "service started CallService",
        "notification #41004 posted: im_call \"全进IM · 语音通话\" \"正在连接 0:00\"", "sound stopped: ringtone",
      ),
      host.run("""["startCall"]""")
    )
    assertEquals(listOf("updateCall -> null", shown), host.run(update))
    host.run("""["@overlay", true]""")
    host.run("""["@background"]""")
    // Only now do the background flag and the overlay permission hold at the same time, so this
    // update adds the bubble.
    assertEquals(listOf("updateCall -> null", bubble), host.run("""["updateCall", "Ann", "通话中", 75]"""))
    // Clicking the bubble sends the launch intent. The next settle shows the activity starting and
    // the bubble gone.
    Shadow.extract<ShadowWindowManagerImpl>(host.app.getSystemService(WindowManager::class.java)).views
      .filterIsInstance<TextView>().single().performClick()
    assertEquals(
      listOf("activity started android.intent.action.MAIN", "overlay stopped: \"Ann\n通话中 1:15\""),
      host.run("""["@advance", 0]""")
    )
    assertEquals(
      listOf("stopCall -> false", "service stopped CallService", "notification #41004 removed"),
      host.run("""["stopCall"]""")
    )
  }

  @Test
  fun bubbleNeedsTheBackgroundAndTheOverlayPermission() {
    host.run("""["startCall"]""")
    host.run("""["@background"]""")
    // In the background without overlay permission, the update posts the notification but adds no
    // bubble.
    assertEquals(listOf("updateCall -> null", shown), host.run(update))
    host.run("""["@foreground"]""")
    host.run("""["@overlay", true]""")
    // Same text and still in the foreground, so there is no notification line and no bubble.
    assertEquals(listOf("updateCall -> null"), host.run(update))
    host.run("""["@background"]""")
    assertEquals(listOf("updateCall -> null", bubble), host.run(update))
    // Coming back to the foreground alone removes the bubble, with no update call needed.
    assertEquals(listOf("overlay stopped: \"Ann\n通话中 1:15\""), host.run("""["@foreground"]"""))
  }

  @Test
  fun settingsShortcutsOpenTheirScreens() {
    val app = "package:com.galvetia.imdevice"
    val extras = "android.provider.extra.APP_PACKAGE=com.galvetia.imdevice"
    // Each pair is a script line and the intent summary that open should print for it.
    for ((line, screen) in listOf(
      """["openOverlaySettings"]""" to "android.settings.action.MANAGE_OVERLAY_PERMISSION $app",
      """["openNotificationSettings", "messages"]""" to
        "android.settings.CHANNEL_NOTIFICATION_SETTINGS {android.provider.extra.CHANNEL_ID=im_messages_v3, $extras}",
      """["openNotificationSettings", "calls"]""" to
        "android.settings.CHANNEL_NOTIFICATION_SETTINGS {android.provider.extra.CHANNEL_ID=im_incoming_calls_v2, $extras}",
      """["openNotificationSettings", null]""" to "android.settings.APP_NOTIFICATION_SETTINGS {$extras}",
      """["openBatterySettings"]""" to "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
      """["openFullScreenSettings"]""" to "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT $app",
      """["openAppSettings"]""" to "android.settings.APPLICATION_DETAILS_SETTINGS $app",
    )) {
      assertTrue(line, "activity started $screen" in host.run(line))
    }
    // Where nothing handles a screen, the app's details open.
    val details = ComponentName("com.android.settings", "Details")
    shadowOf(host.app.packageManager).addActivityIfNotPresent(details)
    shadowOf(host.app.packageManager).addIntentFilterForActivity(
      details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("package")
      }
    )
    // Once checkActivities is on, startActivity throws for an intent that nothing resolves. The
    // battery screen then falls back to the details screen registered above.
    shadowOf(host.app).checkActivities(true)
    assertEquals(
      listOf("openBatterySettings -> null", "activity started android.settings.APPLICATION_DETAILS_SETTINGS $app"),
      host.run("""["openBatterySettings"]""")
    )
  }
}

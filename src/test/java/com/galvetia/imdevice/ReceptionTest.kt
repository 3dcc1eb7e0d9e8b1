/*
 * Tests background reception through the same Host commands and also through MessageService,
 * NotificationTarget and the promise form of updateMessaging called directly. startMessaging runs
 * MessageService in the foreground, with a status notification, a wake lock, a headless task and a
 * backgroundTick every 20000 ms. stopMessaging, or withdrawing permission, undoes all of these.
 * Reception starts only while it is allowed and the app is in the foreground. An acknowledgement
 * through updateMessaging keeps the connection reported as healthy for a limited time. Destroying
 * the app hands reception to a pulse notification.
 */
package com.galvetia.imdevice

import android.content.Intent
import com.galvetia.imdevice.example.Host
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

/** Background reception, its acknowledgement, the report and the lifecycle. */
@RunWith(RobolectricTestRunner::class)
class ReceptionTest {
  private val host = Host()
  /**
   * The connection status uses id 41003. It shows the connecting text until updateMessaging(true)
   * acknowledges, and then the connected text.
   */
  private val connecting = "notification #41003 posted: im_connection \"全进IM · 后台消息接收\" \"正在连接，请检查网络和后台用电设置\""
  private val connected = "notification #41003 posted: im_connection \"全进IM · 后台消息接收\" \"已连接，可接收消息和语音来电\""

  @Test
  fun receptionRunsInAForegroundServiceUntilStopped() {
    assertEquals(
      listOf("startMessaging -> null", "service started MessageService", connecting, "task running ImMessageReception"),
      host.run("""["startMessaging"]""")
    )
    // A wake lock is expected to be held while reception runs, as recorded by Robolectric's
    // ShadowPowerManager.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Each 20000 ms of advanced time gives one backgroundTick.
    assertEquals(listOf("event backgroundTick"), host.run("""["@advance", 20000]"""))
    host.run("""["@background"]""")
    host.run("""["notifyMessage", "c1", "Ann", "Hi", "acct"]""")
    // Stopping also removes the pending message notification (41001 c1) and ends the
    // ImMessageReception task.
    assertEquals(
      listOf(
        "stopMessaging -> null", "event backgroundStopped", "service stopped MessageService",
        "notification #41003 removed", "notification #41001 c1 removed", "task stopped ImMessageReception",
      ),
      host.run("""["stopMessaging"]""")
    )
  }

  @Test
  fun receptionStartsOnlyWhileAllowedAndResumed() {
    // While reception is disallowed, and later while the app is in the background, startMessaging
    // returns without starting anything. Withdrawing permission during reception stops it the same
    // way stopMessaging does.
    host.run("""["setReceptionAllowed", false]""")
    assertEquals(listOf("startMessaging -> null"), host.run("""["startMessaging"]"""))
    host.run("""["setReceptionAllowed", true]""")
    host.run("""["@background"]""")
    assertEquals(listOf("startMessaging -> null"), host.run("""["startMessaging"]"""))
    host.run("""["@foreground"]""")
    host.run("""["startMessaging"]""")
    assertEquals(
      listOf("setReceptionAllowed -> null", "event backgroundStopped", "service stopped MessageService",
        "notification #41003 removed", "task stopped ImMessageReception"),
      host.run("""["setReceptionAllowed", false]""")
    )
  }

  @Test
  fun theServiceStopsItselfWhileDisabledOrDisallowed() {
    // MessageService started directly stops itself, first because it is not enabled and then
    // because it is enabled but not allowed. The stop is expected after an @advance of 0 ms.
    val start = Intent(host.app, MessageService::class.java)
    host.app.startService(start)
    assertTrue("service stopped MessageService" in host.run("""["@advance", 0]"""))
    MessageService.setEnabled(host.app, true)
    MessageService.setAllowed(host.app, false)
    host.app.startService(start)
    assertTrue("service stopped MessageService" in host.run("""["@advance", 0]"""))
  }

  @Test
  fun acknowledgementKeepsTheConnectionHealthyForAMinute() {
    // The acknowledgement at 5000 ms sets backgroundHealthy. It is false again after 61000 ms more
    // (at 66000). The tick at 80000, reached by the further 19000, posts the connecting status
    // again.
    host.run("""["startMessaging"]""")
    host.run("""["@advance", 5000]""")
    assertEquals(listOf("updateMessaging -> null", connected), host.run("""["updateMessaging", true]"""))
    assertTrue(host.run("""["permissions"]""").single().contains("backgroundHealthy=true"))
    host.run("""["@advance", 61000]""")
    assertTrue(host.run("""["permissions"]""").single().contains("backgroundHealthy=false"))
    assertEquals(listOf("event backgroundTick", connecting), host.run("""["@advance", 19000]"""))
  }

  @Test
  fun promiseFormOfUpdateMessagingReadsItsFlagAndSettles() {
    host.run("""["startMessaging"]""")
    val settled = mutableListOf<Any?>()
    // The promise form gets a Kotlin Boolean and resolves with null at once. The connected line is
    // then expected from an @advance of 0 ms.
    ImDeviceModuleUpdateMessagingWithPromise()(arrayOf(true), object : Promise {
      override fun resolve(value: Any?) { settled += value }
    })
    assertEquals(listOf(null), settled)
    assertEquals(listOf(connected), host.run("""["@advance", 0]"""))
  }

  @Test
  fun permissionsCreateTheChannels() {
    // Asking for permissions creates both channels. Importance 4 is Android's
    // NotificationManager.IMPORTANCE_HIGH, and the report also says whether each kind is enabled.
    val report = host.run("""["permissions"]""").single()
    for (value in listOf("messageImportance=4", "callImportance=4", "messages=true", "incomingCalls=true")) {
      assertTrue(report, value in report)
    }
  }

  @Test
  fun testServerIsStored() {
    // Before setTestServer there is no server. The URL given is returned unchanged.
    assertEquals(listOf("getTestServer -> null"), host.run("""["getTestServer"]"""))
    host.run("""["setTestServer", "http://localhost:8080"]""")
    assertEquals(listOf("getTestServer -> http://localhost:8080"), host.run("""["getTestServer"]"""))
  }

  @Test
  fun onlyARealLeaveCountsAsBackground() {
    // A user leave while the app is still in the foreground emits nothing. After @background, the
    // same leave emits a backgroundTick.
    assertEquals(emptyList<String>(), host.run("""["@leave"]"""))
    host.run("""["@background"]""")
    assertEquals(listOf("event backgroundTick"), host.run("""["@leave"]"""))
  }

  @Test
  fun destroyHandsReceptionOnToPulseReceiver() {
    host.run("""["startMessaging"]""")
    // Destroying the app during reception posts pulse notification 41005. Once reception has
    // stopped, a destroy posts nothing.
    assertEquals(
      listOf("notification #41005 posted: im_pulse \"全进IM · 后台消息接收\" \"应用已关闭，后台消息接收仍在继续\""),
      host.run("""["@destroy"]""")
    )
    // The module's callbacks are detached.
    assertEquals(emptyList<String>(), host.run("""["@advance", 20000]"""))
    // Tapping the pulse starts the app with a plain MAIN intent that carries no data, and removes
    // the pulse.
    assertEquals(
      listOf("activity started android.intent.action.MAIN", "notification #41005 removed"),
      host.run("""["@tap", 41005]""")
    )
    host.run("""["stopMessaging"]""")
    assertEquals(emptyList<String>(), host.run("""["@destroy"]"""))
  }

  @Test
  fun notificationTargetRefusesForeignOrMalformedData() {
    // take refuses a URI with a different scheme or authority, a blank account, or a 129-character
    // conversation id.
    val good = NotificationTarget.uri(host.app, "acct", "c1")
    for (uri in listOf(
      good.buildUpon().scheme("https").build(),
      good.buildUpon().authority("other.app").build(),
      NotificationTarget.uri(host.app, " ", "c1"),
      NotificationTarget.uri(host.app, "acct", "c".repeat(129)),
    )) {
      assertNull(uri.toString(), NotificationTarget.take(host.app, Intent(Intent.ACTION_VIEW, uri)))
    }
    val intent = Intent(Intent.ACTION_VIEW, good)
    assertEquals(mapOf("account" to "acct", "conversationId" to "c1"), NotificationTarget.take(host.app, intent))
    // The target is consumed, so the same intent gives null the second time.
    assertNull(NotificationTarget.take(host.app, intent))
  }
}

/*
 * Tests notification behaviour by sending JSON-array commands to a Host and comparing the log
 * lines it returns for each command. Each list holds the command's own "name -> result" line,
 * followed by what it caused: notifications posted or removed, sounds, activities started and
 * events. Commands that begin with @ act out lifecycle steps, user taps and time passing. The
 * order of calls matters: a message notification is posted only after startMessaging and
 * @background have both run.
 */
package com.galvetia.imdevice

import com.galvetia.imdevice.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Message and call notifications, ringing and the alert test. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  /**
   * JUnit builds a new instance for each test, so every test starts with a fresh Host where
   * nothing is posted, running or ringing.
   */
  private val host = Host()
  private val message = """["notifyMessage", "c1", "Ann", "Hi", "acct"]"""
  /**
   * A message notification carries id 41001 and the conversation id as its tag, and both appear in
   * the posted and removed lines.
   */
  private val posted = """notification #41001 c1 posted: im_messages_v3 "Ann" "Hi""""

  @Test
  fun messageOpensItsConversationOnce() {
    host.run("""["startMessaging"]""")
    host.run("""["@background"]""")
    assertEquals(listOf("notifyMessage -> null", posted), host.run(message))
    assertEquals(
      listOf(
        "activity started android.intent.action.MAIN im-notification://com.galvetia.imdevice/message/acct/c1",
        "event notificationOpened",
        "notification #41001 c1 removed",
      ),
      host.run("""["@tap", "c1"]""")
    )
    // The target can be taken only once, so the second read gives null and one tap cannot open the
    // conversation twice.
    assertEquals(listOf("takeNotificationTarget -> {account=acct, conversationId=c1}"), host.run("""["takeNotificationTarget"]"""))
    assertEquals(listOf("takeNotificationTarget -> null"), host.run("""["takeNotificationTarget"]"""))
    host.run("""["@background"]""")
    host.run(message)
    assertEquals(listOf("clearMessages -> null", "notification #41001 c1 removed"), host.run("""["clearMessages"]"""))
  }

  @Test
  fun aLaunchByTheNotificationGivesItsTarget() {
    host.run("""["startMessaging"]""")
    // The app is destroyed before the message arrives, so the tap has to launch it again, and the
    // target is still delivered by takeNotificationTarget.
    host.run("""["@destroy"]""")
    host.run(message)
    host.run("""["@tap", "c1"]""")
    assertEquals(listOf("takeNotificationTarget -> {account=acct, conversationId=c1}"), host.run("""["takeNotificationTarget"]"""))
    assertEquals(listOf("takeNotificationTarget -> null"), host.run("""["takeNotificationTarget"]"""))
  }

  @Test
  fun messagesWaitForMessagingAndTheBackgroundUnlessForced() {
    host.run("""["@background"]""")
    // Backgrounding without startMessaging posts nothing, and so does startMessaging while in the
    // foreground. The alert test with false still posts its preview notification in the
    // foreground.
    assertEquals(listOf("notifyMessage -> null"), host.run(message))
    host.run("""["@foreground"]""")
    host.run("""["startMessaging"]""")
    assertEquals(listOf("notifyMessage -> null"), host.run(message))
    assertTrue(
      """notification #41001 preview posted: im_messages_v3 "全进IM · 提醒测试" "这是一条测试通知"""" in
        host.run("""["testAlert", false]""")
    )
  }

  @Test
  fun alertTestPlaysTheCallSoundForThreeSeconds() {
    // With true, the alert test plays the ringtone, and it stops only once 3000 ms have passed
    // (2900 + 100).
    assertEquals(listOf("testAlert -> null", "sound playing: ringtone"), host.run("""["testAlert", true]"""))
    assertEquals(emptyList<String>(), host.run("""["@advance", 2900]"""))
    assertEquals(listOf("sound stopped: ringtone"), host.run("""["@advance", 100]"""))
  }

  @Test
  fun incomingCallIsAnsweredOrDeclinedOnce() {
    host.run("""["startMessaging"]""")
    host.run("""["@background"]""")
    assertEquals(
      listOf(
        "notifyIncomingCall -> null",
        "notification #41002 posted: im_incoming_calls_v2 \"Bob\" \"语音来电 / Incoming voice call\" " +
          "full-screen actions: 接听 / Answer | 拒绝 / Decline",
      ),
      host.run("""["notifyIncomingCall", "ch7", "Bob", 7]""")
    )
    // The test only checks that callAnswer is among the lines. Channel ch7 can then be read once.
    assertTrue("event callAnswer" in host.run("""["@tap", 41002, "Answer"]"""))
    assertEquals(listOf("takeCallAnswer -> ch7"), host.run("""["takeCallAnswer"]"""))
    assertEquals(listOf("takeCallAnswer -> null"), host.run("""["takeCallAnswer"]"""))

    // Every incoming call reuses id 41002, whatever its channel.
    host.run("""["notifyIncomingCall", "ch8", "Bob", 8]""")
    assertEquals(
      listOf("event callDecline", "notification #41002 removed"),
      host.run("""["@tap", 41002, "Decline"]""")
    )
    assertEquals(listOf("takeCallDecline -> ch8"), host.run("""["takeCallDecline"]"""))
    assertEquals(listOf("takeCallDecline -> null"), host.run("""["takeCallDecline"]"""))

    host.run("""["notifyIncomingCall", "ch9", "Bob", 9]""")
    // Returning to the foreground removes a call notification that was neither answered nor
    // declined.
    assertEquals(listOf("notification #41002 removed"), host.run("""["@foreground"]"""))
  }

  @Test
  fun ringingStopsWhenStoppedOrTheAppLeaves() {
    val ring = """["ringForeground", "ch", 1]"""
    assertEquals(listOf("ringForeground -> null", "sound playing: ringtone"), host.run(ring))
    assertEquals(listOf("stopRinging -> null", "sound stopped: ringtone"), host.run("""["stopRinging"]"""))
    host.run(ring)
    // Going to the background stops the ringing without a call to stopRinging, and startCall stops
    // it as well.
    assertEquals(listOf("sound stopped: ringtone"), host.run("""["@background"]"""))
    host.run("""["@foreground"]""")
    host.run(ring)
    assertTrue("sound stopped: ringtone" in host.run("""["startCall"]"""))
  }
}

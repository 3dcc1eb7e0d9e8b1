/*
 * Runs the ImDevice module under Robolectric from a text script and prints what the device would
 * show. Host starts the React host and HostActivity. Its run method parses each JSON line into
 * either an @-command, which plays the system or the user, or a call of the module function with
 * that name. After every line, settle drains the main looper and starts or stops the activities
 * and services that were asked for, repeating until nothing more happens. Then report compares
 * notifications, overlay windows, playing sounds and headless tasks with the previous snapshot and
 * prints only the differences. HostApp and HostActivity pass lifecycle events to the module's
 * named hooks.
 */
package com.galvetia.imdevice.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.galvetia.imdevice.CallService
import com.galvetia.imdevice.ImDeviceModule
import com.galvetia.imdevice.ImNotifications
import com.galvetia.imdevice.MessageService
import expo.modules.kotlin.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * The host example: an Expo app that loads ImDevice, with Robolectric for Android. It reads the
 * app's JavaScript side from the script given by -Dscript, one JSON array a line, and prints what
 * an app or a user would see after each line.
 */
@RunWith(RobolectricTestRunner::class)
class ImDeviceHost {
  @Test
  fun run() {
    val host = Host()
    // File(null) throws if the script property is not set. Blank lines are skipped without output.
    File(System.getProperty("script")).forEachLine { line ->
      if (line.isNotBlank()) {
        println("> $line")
        // Each result line is indented under its script line, so the printout reads as input and
        // then effects.
        host.run(line).forEach { println("  $it") }
      }
    }
  }
}

/**
 * Robolectric must be configured to use this class as the application, because Host casts the
 * runtime application to HostApp.
 */
class HostApp : Application(), ReactApplication {
  override val reactHost by lazy { ReactHost(this) }
  val module = ImDeviceModule()
  /**
   * The definition is lazy, so it is built from the same module instance whose listener and
   * appContext Host sets.
   */
  val definition by lazy { module.definition() }

  /**
   * Gives null when the module defines no hook with this name, so an unhandled lifecycle event is
   * simply ignored.
   */
  fun hook(name: String, intent: Intent? = null) = definition.hooks[name]?.invoke(intent)
}

/** The app's one activity, which hands its new intents and its lifecycle to the module. */
class HostActivity : Activity() {
  private val app get() = application as HostApp
  /**
   * The !! throws unless the React host was started before the activity is built, which is the
   * order Host's init follows.
   */
  private val react get() = app.reactHost.currentReactContext!!

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The current activity and the lifecycle state are set before the hook runs, so the module
    // already sees this activity as current.
    react.currentActivity = this
    react.lifecycleState = LifecycleState.BEFORE_RESUME
    app.hook("OnCreate")
  }

  override fun onResume() {
    super.onResume()
    react.lifecycleState = LifecycleState.RESUMED
    app.hook("OnActivityEntersForeground")
  }

  override fun onPause() {
    super.onPause()
    react.lifecycleState = LifecycleState.BEFORE_RESUME
    app.hook("OnActivityEntersBackground")
  }

  override fun onUserLeaveHint() = app.hook("OnUserLeavesActivity") ?: Unit

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return the new intent rather than the one the activity
    // was first created with.
    setIntent(intent)
    app.hook("OnNewIntent", intent)
  }

  override fun onDestroy() {
    // The hook runs before currentActivity is cleared, so the module still sees the activity while
    // it handles OnDestroy.
    app.hook("OnDestroy")
    react.currentActivity = null
    react.lifecycleState = LifecycleState.BEFORE_CREATE
    super.onDestroy()
  }
}

/** Plays Android and the user around the app: each call of run takes one script line. */
class Host {
  /**
   * The cast fails unless the test runs with HostApp as its application.
   */
  val app = RuntimeEnvironment.getApplication() as HostApp
  val react: ReactContext
  /**
   * Replaced when an intent reopens the app after the activity was destroyed.
   */
  var activity: ActivityController<HostActivity>
  private val out = mutableListOf<String>()
  /**
   * One controller per service class. An entry means the service was created and not yet
   * destroyed.
   */
  private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
  /**
   * Collects every MediaPlayer that is created through the shadow's create listener. The report
   * counts only those in the STARTED state.
   */
  private val players = mutableListOf<MediaPlayer>()
  private val manager = app.getSystemService(NotificationManager::class.java)
  /**
   * Maps each notification key, such as "#41001 key", to the description last reported, so only
   * changes get printed.
   */
  private var shown = mapOf<String, String>()
  private var seen = setOf<String>()
  /**
   * Turns a player's data source back into a readable name for the "sound playing" line.
   */
  private val sounds = mapOf(
    DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI) to "ringtone",
    DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI) to "notification sound",
  )

  init {
    // A new process: the services of an earlier run are gone.
    MessageService.instance = null
    MessageService.connected = false
    CallService.instance = null
    CallService.background = false
    // Releases any player and cancels a pending timed stop left in the shared ImNotifications
    // object.
    ImNotifications.stopSound()
    // The device's default sounds, which can play.
    sounds.keys.forEach { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(30_000, 0)) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // The app's launch activity.
    val launcher = ComponentName(app, HostActivity::class.java)
    // A MAIN/LAUNCHER activity is registered so getLaunchIntentForPackage resolves.
    // ImNotifications.open requires that, or it throws.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    // An event with an empty body prints as just "event name".
    app.module.listener = { name, body -> out += "event $name${body.takeIf { it.isNotEmpty() } ?: ""}" }
    app.reactHost.start()
    react = app.reactHost.currentReactContext!!
    app.module.appContext = AppContext(react)
    // setup takes the activity through create, start and resume, so the script begins with the app
    // in the foreground.
    activity = Robolectric.buildActivity(HostActivity::class.java).setup()
    // Whatever settle notes here is dropped by the clear at the start of the first run. It only
    // sets the baseline snapshot.
    settle()
  }

  /** Runs one script line and gives what it shows. */
  fun run(line: String): List<String> {
    out.clear()
    val json = JSONArray(line)
    val name = json.getString(0)
    // Index 0 is the function name. JSON null becomes a Kotlin null, so functions and commands
    // receive null rather than JSONObject.NULL.
    val args = (1 until json.length()).map { json.get(it).takeUnless { it == JSONObject.NULL } }
    // Any exception becomes one "name: error" line, and settle still runs, so one bad line does
    // not end the script.
    try {
      when (name) {
        "@background" -> activity.pause()
        "@foreground" -> activity.resume()
        "@leave" -> activity.userLeaving()
        "@destroy" -> {
          // ActivityController needs pause before stop, so a resumed activity is paused first.
          if (react.lifecycleState == LifecycleState.RESUMED) activity.pause()
          activity.stop().destroy()
        }
        "@overlay" -> ShadowSettings.setCanDrawOverlays(args[0] as Boolean)
        "@advance" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((args[0] as Number).toLong()))
        "@tap" -> tap(args[0].toString(), args.getOrNull(1) as String?)
        else -> {
          // An unknown name throws IllegalArgumentException with this message, and the catch below
          // prints it.
          val function = requireNotNull(app.definition.functions[name]) {
            "${app.definition.name} has no function $name"
          }
          // JavaScript numbers arrive as Double.
          val result = function.call(args.map { if (it is Number) it.toDouble() else it })
          // A Unit result prints as null, for example "updateCall -> null".
          out += "$name -> ${result.takeUnless { it == Unit }}"
        }
      }
    } catch (error: Exception) {
      out += "$name: error $error"
    }
    settle()
    return out.toList()
  }

  /** The system sends notification N's content intent, or that of its action with the given title. */
  private fun tap(n: String, action: String?) {
    // Matches by id or by tag, both compared as strings, and takes the last active match. It
    // throws NoSuchElementException when none matches.
    val posted = manager.activeNotifications.last { it.id.toString() == n || it.tag == n }
    val notification = posted.notification
    if (action != null) {
      // Picks the first action whose title contains the text, so "Answer" matches a title that
      // also holds other words.
      notification.actions.first { action in it.title }.actionIntent.send()
    } else {
      notification.contentIntent.send()
      // Sending the PendingIntent directly does not apply auto-cancel, so an auto-cancel
      // notification is cancelled here, as a tap on it would do.
      if (notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
    }
  }

  /** Runs the work that is due, starts and stops what was asked for, and notes what changed. */
  private fun settle() {
    // Opening an activity or starting a service can queue more work, so the loop repeats until a
    // pass starts and stops nothing.
    do {
      shadowOf(Looper.getMainLooper()).idle()
      val application = shadowOf(app)
      val opened = application.nextStartedActivity?.also(::open)
      val started = application.nextStartedService?.also(::start)
      val stopped = application.nextStoppedService?.also { stop(Class.forName(it.component!!.className)) }
      // filterValues builds a new map, so stop can remove entries from services while this loops
      // over the keys.
      services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach(::stop)
    } while (opened != null || started != null || stopped != null)
    report()
  }

  private fun open(intent: Intent) {
    @Suppress("DEPRECATION")
    val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
    // An example line is "activity started android.settings.APPLICATION_DETAILS_SETTINGS
    // package:name". Extras print as a map, such as "{key=value}".
    out += listOfNotNull("activity started", intent.action, intent.data, extras).joinToString(" ")
    // Intents for other activities, such as settings screens, are only recorded.
    if (intent.component?.className != HostActivity::class.java.name) return
    // A null current activity means the activity was destroyed, so a new one is built from the
    // intent. Otherwise it receives the intent and is brought back to resumed.
    if (react.currentActivity == null) {
      activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup()
    } else {
      activity.newIntent(intent)
      if (react.lifecycleState != LifecycleState.RESUMED) activity.resume()
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun start(intent: Intent) {
    val type = Class.forName(intent.component!!.className) as Class<Service>
    // The service is created, and "service started" printed, only the first time. Every later
    // start only delivers another onStartCommand.
    val controller = services.getOrPut(type) {
      out += "service started ${type.simpleName}"
      Robolectric.buildService(type, intent).create()
    }
    controller.startCommand(0, 1)
  }

  private fun stop(type: Class<*>) {
    // Stopping a service that is not running does nothing and prints nothing.
    services.remove(type)?.destroy() ?: return
    out += "service stopped ${type.simpleName}"
  }

  private fun report() {
    val now = manager.activeNotifications.associate { posted ->
      val n = posted.notification
      "#${posted.id}${posted.tag?.let { " $it" } ?: ""}" to listOfNotNull(
        n.channelId,
        "\"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\"",
        "\"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\"",
        "full-screen".takeIf { n.fullScreenIntent != null },
        n.actions?.joinToString(" | ", "actions: ") { it.title },
      ).joinToString(" ")
    }
    // A key is printed as posted when it is new or when any part of its description changed, such
    // as the call time.
    now.forEach { (key, text) -> if (shown[key] != text) out += "notification $key posted: $text" }
    (shown.keys - now.keys).forEach { out += "notification $it removed" }
    shown = now
    // Only TextView windows count as overlays, so the call bubble is reported by its text.
    val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    val playing = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }
    val tasks = HeadlessJsTaskContext.getInstance(react).runningTasks.values
    val state = windows.filterIsInstance<TextView>().map { "overlay shown: \"${it.text}\"" } +
      playing.map { "sound playing: ${sounds[shadowOf(it).dataSource]}" } +
      tasks.map { "task running ${it.taskKey}" }
    (state - seen).forEach { out += it }
    (seen - state).forEach { out += it.replace(Regex("^(\\w+) \\w+"), "$1 stopped") }
    seen = state.toSet()
  }
}

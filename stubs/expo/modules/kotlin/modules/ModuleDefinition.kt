// Stand-in for expo-modules-core's module definition DSL: it records the module's name, its
// functions with the types of their arguments, and its lifecycle hooks, for the app to call.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class AsyncFunctionComponent(private val types: List<KType>, private val body: (List<Any?>) -> Any?) {
  /** The host calls every function on the main thread, the one that Queues.MAIN asks for. */
  fun runOnQueue(queue: Queues) = this

  /** Calls the body with JavaScript values, refused where their number or types don't fit. */
  fun call(args: List<Any?>): Any? {
    require(args.size == types.size) { "expects ${types.size} arguments, got ${args.size}" }
    args.zip(types).forEachIndexed { i, (value, type) ->
      val fits = if (value == null) type.isMarkedNullable else (type.classifier as KClass<*>).isInstance(value)
      require(fits) { "argument ${i + 1} is not a ${(type.classifier as KClass<*>).simpleName}: $value" }
    }
    return body(args)
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  val hooks = mutableMapOf<String, (Intent?) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the names of the events that the module sends. */
  fun Events(vararg names: String) = Unit

  fun function(name: String, types: List<KType>, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(types, body).also { functions[name] = it }

  /**
   * Function and AsyncFunction both build the same synchronous component here, whereas in
   * expo-modules-core Function runs synchronously and AsyncFunction returns a promise to
   * JavaScript.
   */
  fun Function(name: String, body: () -> Any?) = function(name, emptyList()) { body() }

  fun AsyncFunction(name: String, body: () -> Any?) = function(name, emptyList()) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    function(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    function(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) = function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun OnCreate(body: () -> Unit) = hooks.set("OnCreate") { body() }
  fun OnDestroy(body: () -> Unit) = hooks.set("OnDestroy") { body() }
  fun OnNewIntent(body: (Intent) -> Unit) = hooks.set("OnNewIntent") { body(it!!) }
  fun OnActivityEntersForeground(body: () -> Unit) = hooks.set("OnActivityEntersForeground") { body() }
  fun OnActivityEntersBackground(body: () -> Unit) = hooks.set("OnActivityEntersBackground") { body() }
  fun OnUserLeavesActivity(body: () -> Unit) = hooks.set("OnUserLeavesActivity") { body() }
}

// Stand-in for the Expo modules runtime (expo-modules-core): a native module, its definition
// DSL and the calls JavaScript makes into it. The host sets appContext, runs the lifecycle
// hooks and calls functions by name with JSON-like arguments; each call settles a Promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).data

class ModuleDefinitionData internal constructor(val module: Module) {
  var name: String = module.javaClass.simpleName
    internal set
  internal val functions = LinkedHashMap<String, FunctionDefinition>()
  internal val onCreate = ArrayList<() -> Unit>()
  internal val onDestroy = ArrayList<() -> Unit>()
  internal val onForeground = ArrayList<() -> Unit>()
  internal val onBackground = ArrayList<() -> Unit>()
  internal val contracts = ArrayList<AppContextActivityResultCaller.() -> Unit>()

  fun create() {
    contracts.forEach { AppContextActivityResultCaller(module.appContext).it() }
    onCreate.forEach { it() }
  }

  fun destroy() = onDestroy.forEach { it() }

  fun enterForeground() = onForeground.forEach { it() }

  fun enterBackground() = onBackground.forEach { it() }

  /** Calls [function] with [args] (strings, booleans, numbers, null) and settles [promise]. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val definition = functions[function]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$name.$function is not a function", null)
    val jsArgs = definition.argTypes.count { it.type != Promise::class.java }
    // The argument count must match exactly, so a trailing nullable argument cannot be left out,
    // whereas expo-modules-core accepts a shorter list when the missing arguments are optional.
    if (args.size != jsArgs) {
      return promise.reject("ERR_INVALID_ARGS_NUMBER", "$name.$function takes $jsArgs arguments, got ${args.size}", null)
    }
    val converted = arrayOfNulls<Any?>(definition.argTypes.size)
    var next = 0
    for ((index, argType) in definition.argTypes.withIndex()) {
      converted[index] = if (argType.type == Promise::class.java) {
        promise
      } else {
        try {
          argType.convert(args[next++])
        } catch (error: IllegalArgumentException) {
          return promise.reject("ERR_ARGUMENT_CAST", "$name.$function argument $index: ${error.message}", error)
        }
      }
    }
    val run = { settle(promise) { definition.body(converted, promise) } }
    when (definition.kind) {
      Kind.SYNC -> run()
      Kind.ASYNC -> module.appContext.asyncQueue.execute(run)
      Kind.COROUTINE -> coroutineScope.launch { settle(promise) { definition.suspendBody!!(converted) } }
    }
  }

  private inline fun settle(promise: Promise, body: () -> Any?) {
    val result = try {
      body()
    } catch (error: CodedException) {
      return promise.reject(error.code, error.message, error)
    } catch (error: Throwable) {
      return promise.reject("ERR_UNEXPECTED", error.message ?: error.javaClass.name, error)
    }
    if (result !== PromiseTaken) promise.resolve(result.takeUnless { it == Unit })
  }

  internal companion object {
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
}

enum class Kind { SYNC, ASYNC, COROUTINE }

/** Marks a call whose body settles the promise itself. */
object PromiseTaken

class ArgType(val type: Class<*>, private val nullable: Boolean) {
  /**
   * Only strings, booleans and doubles are converted here, and any other type must already be an
   * instance of the parameter's class. So a JavaScript number for an Int parameter, or a map for a
   * Record parameter, is rejected, whereas expo-modules-core converts both.
   */
  fun convert(value: Any?): Any? {
    if (value == null) {
      if (nullable) return null
      throw IllegalArgumentException("null is not a ${type.simpleName}")
    }
    return when (type) {
      String::class.javaObjectType -> value as? String
      java.lang.Boolean::class.java -> value as? Boolean
      java.lang.Double::class.java -> (value as? Number)?.toDouble()
      else -> value.takeIf { type.isInstance(it) }
    } ?: throw IllegalArgumentException("$value is not a ${type.simpleName}")
  }
}

class FunctionDefinition(
  val kind: Kind,
  val argTypes: List<ArgType>,
  val body: (Array<Any?>, Promise) -> Any?,
  val suspendBody: (suspend (Array<Any?>) -> Any?)? = null,
)

inline fun <reified T> argType(): ArgType = typeOf<T>().let { ArgType((it.classifier as KClass<*>).javaObjectType, it.isMarkedNullable) }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(module: Module) {
  val data = ModuleDefinitionData(module)

  fun Name(name: String) {
    data.name = name
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    data.onForeground += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    data.onBackground += body
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    data.contracts += body
  }

  fun add(name: String, kind: Kind, argTypes: List<ArgType>, body: (Array<Any?>, Promise) -> Any?) {
    val takesPromise = argTypes.any { it.type == Promise::class.java }
    data.functions[name] = FunctionDefinition(kind, argTypes, { args, promise ->
      val result = body(args, promise)
      if (takesPromise) PromiseTaken else result
    })
  }

  fun addSuspend(name: String, argTypes: List<ArgType>, body: suspend (Array<Any?>) -> Any?) {
    data.functions[name] = FunctionDefinition(Kind.COROUTINE, argTypes, { _, _ -> null }, body)
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, Kind.SYNC, emptyList()) { _, _ -> body() }

  // Functions with arguments are member extensions, so that a lambda with no declared
  // parameters picks the plain member that takes none.
  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, Kind.ASYNC, emptyList()) { _, _ -> body() }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, Kind.ASYNC, listOf(argType<P0>())) { a, _ -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, Kind.ASYNC, listOf(argType<P0>(), argType<P1>())) { a, _ -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, Kind.ASYNC, listOf(argType<P0>(), argType<P1>(), argType<P2>())) { a, _ ->
    body(a[0] as P0, a[1] as P1, a[2] as P2)
  }

  fun AsyncFunction(name: String) = expo.modules.kotlin.functions.AsyncFunctionBuilder(this, name)
}

// Stand-in for the Expo modules runtime (expo-modules-core): async functions whose body is a
// suspend function, run in the runtime's coroutine scope.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.argType

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

inline infix fun <reified R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend () -> R) =
  builder.addSuspend(name, emptyList()) { body() }

@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) =
  builder.addSuspend(name, listOf(argType<P0>())) { a -> body(a[0] as P0) }

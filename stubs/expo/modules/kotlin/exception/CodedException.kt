// Stand-in for the Expo modules runtime (expo-modules-core): an error with a code for JavaScript.
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  open val code: String = "ERR_UNEXPECTED"
}

// Stand-in for the Expo modules runtime (expo-modules-core): the promise a module settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

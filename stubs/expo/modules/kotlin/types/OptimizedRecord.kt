// Stand-in for the Expo modules runtime (expo-modules-core): marks a record class for the
// runtime's faster conversion.
package expo.modules.kotlin.types

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptimizedRecord

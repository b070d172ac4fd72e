// Stand-in for the Expo modules runtime (expo-modules-core): a record passed to and from
// JavaScript, and the annotation that marks its fields.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

/*
 * A Unit function object whose every call runs register on TlsQualifier.instance.
 */
package expo.modules.daglyhomesynctransport

internal class TlsQualifierRegistration : () -> Unit {
  override fun invoke() {
    TlsQualifier.instance.register()
  }
}

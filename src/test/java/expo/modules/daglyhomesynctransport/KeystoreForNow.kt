package expo.modules.daglyhomesynctransport

import java.security.Provider
import java.security.Security

// TEMPORARY (transport helper): until the lead merges the keystore stand-in and Host's install.
object KeystoreForNow {
  fun install() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(Class.forName("com.android.security.keystore.AndroidKeyStoreProvider").getDeclaredConstructor().newInstance() as Provider)
    }
  }
}

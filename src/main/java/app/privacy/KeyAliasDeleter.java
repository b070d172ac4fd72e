/*
 * Declares one operation: delete key aliases for a set and return an int, possibly throwing
 * keystore, I/O or certificate errors.
 */
package app.privacy;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Set;

public interface KeyAliasDeleter {
  int deleteKeyAliases(Set services) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}

/*
 * Deletes entries from the Android KeyStore whose alias starts with a fixed prefix, equals one
 * fixed alias, or contains any of the caller's service names. It lists the aliases, deletes the
 * matching ones, then lists them again and applies the same test to confirm nothing matching is
 * left. The check is offered through one shared instance.
 */
package app.privacy;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class KeyStorePurger implements KeyAliasDeleter {

    public static final KeyStorePurger INSTANCE = new KeyStorePurger();

    private KeyStorePurger() {
    }

    /**
     * Deletes the app's own keys and every key whose alias contains one of the given
     * service names, then verifies that none of them is left.
     */
    @Override
    public int deleteKeyAliases(Set privateCredentialServices) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // A null set is rejected here, before the KeyStore is touched.
        Intrinsics.checkNotNullParameter(privateCredentialServices, "privateCredentialServices");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android KeyStore takes no stream, but it must be loaded before its aliases can be
        // read.
        keyStore.load(null);
        Enumeration<String> aliases = keyStore.aliases();
        // The aliases are copied into a list first, so deletion happens after the enumeration is
        // finished.
        List<String> storedAliases = Collections.list(aliases);
        List<String> deletableAliases = new ArrayList<>();
        for (String alias : storedAliases) {
            if (StringsKt.startsWith(alias, "no.dagly.home-sync.", false) || Intrinsics.areEqual(alias, "no.dagly.app.device-proof.p256.v1")) {
                deletableAliases.add(alias);
            } else {
                boolean matchesService = false;
                for (Object service : privateCredentialServices) {
                    // Matching is a case-sensitive substring test, and each element of the set
                    // must be a CharSequence or the cast throws.
                    if (StringsKt.contains(alias, (CharSequence) service, false)) {
                        matchesService = true;
                        break;
                    }
                }
                if (matchesService) {
                    deletableAliases.add(alias);
                }
            }
        }
        for (String alias : deletableAliases) {
            keyStore.deleteEntry(alias);
        }
        // The aliases are read back after deletion so that an entry that is still present makes
        // the call fail.
        Enumeration<String> remainingAliases = keyStore.aliases();
        List<String> readBack = Collections.list(remainingAliases);
        List<String> leftovers = new ArrayList<>();
        for (String alias : readBack) {
            if (StringsKt.startsWith(alias, "no.dagly.home-sync.", false) || Intrinsics.areEqual(alias, "no.dagly.app.device-proof.p256.v1")) {
                leftovers.add(alias);
            } else {
                boolean matchesService = false;
                for (Object service : privateCredentialServices) {
                    if (StringsKt.contains(alias, (CharSequence) service, false)) {
                        matchesService = true;
                        break;
                    }
                }
                if (matchesService) {
                    leftovers.add(alias);
                }
            }
        }
        if (!leftovers.isEmpty()) {
            throw new IllegalStateException("Privacy purge key readback failed");
        }
        // The count is of aliases matched before deletion; for example, one prefixed alias and one
        // service match give 2.
        return deletableAliases.size();
    }
}

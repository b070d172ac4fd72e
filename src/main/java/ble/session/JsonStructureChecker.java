/*
 * Screens JSON text before it is parsed, scanning each character once while a stack of JsonScope
 * entries tracks the open objects and arrays. It rejects text over a UTF-8 byte limit, anything
 * other than exactly one top-level object, nesting deeper than 64 levels, unterminated strings,
 * raw control characters in strings, and duplicate, escaped or excess keys. Numbers, literals,
 * commas and colons are not checked beyond this. The four public methods differ only in the byte
 * and key limits they pass.
 */
package ble.session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class JsonStructureChecker {
    public static final JsonStructureChecker INSTANCE = new JsonStructureChecker();
    private JsonStructureChecker() {
    }

    private final boolean isJsonWhitespace(final char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    // Returns true when the text is not a single JSON object within the byte, nesting and key limits,
    // or when an object repeats a key or uses an escaped key.
    private final boolean violatesLimits(final String s, final int maxBytes, final int maxKeys) {
        // The limit counts UTF-8 bytes, not chars: 131072 'é' characters make 262144 bytes and
        // fail the small limit.
        final byte[] bytes = s.getBytes(Charsets.UTF_8);
        if (bytes.length > maxBytes) {
            return true;
        }
        final ArrayList<JsonScope> scopes = new ArrayList<JsonScope>();
        boolean opened = false;
        boolean closed = false;
        int keyCount = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '\"') {
                // A string may only appear inside an object or array, so a bare top-level string
                // fails.
                if (scopes.isEmpty()) {
                    return true;
                }
                final StringBuilder sb = new StringBuilder();
                ++i;
                boolean escaped = false;
                boolean hadEscape = false;
                while (i < s.length()) {
                    final char c1 = s.charAt(i);
                    // The character after a backslash is skipped without checking, so an escaped
                    // quote does not end the string.
                    if (escaped) {
                        ++i;
                        escaped = false;
                        continue;
                    }
                    if (c1 == '\\') {
                        ++i;
                        escaped = true;
                        hadEscape = true;
                        continue;
                    }
                    if (c1 == '\"') {
                        break;
                    }
                    if (c1 < ' ') {
                        return true;
                    }
                    sb.append(c1);
                    ++i;
                }
                // Reaching the end of the text without a closing quote fails.
                if (i >= s.length()) {
                    return true;
                }
                int j = i + 1;
                while (j < s.length() && this.isJsonWhitespace(s.charAt(j))) {
                    ++j;
                }
                // A string followed by a colon is a key. It fails inside an array, beyond maxKeys keys
                // counted over the whole text, when it contains any escape, or when it repeats a
                // key of the same object.
                if (j < s.length() && s.charAt(j) == ':') {
                    final JsonScope scope = CollectionsKt.lastOrNull(scopes);
                    if (scope != null) {
                        final Set<String> keys = scope.getKeys();
                        // The keys set is null for an array scope, so a string followed by a colon
                        // inside an array fails. add returns false on a repeat, so {"a":1,"a":2}
                        // fails.
                        if (keys != null && ++keyCount <= maxKeys && !hadEscape) {
                            if (keys.add(sb.toString())) {
                                continue;
                            }
                        }
                    }
                    return true;
                }
            }
            else if (c != '[') {
                if (c != ']') {
                    if (c == '{') {
                        if (scopes.isEmpty()) {
                            // A second top-level object fails.
                            if (opened || closed) {
                                return true;
                            }
                            opened = true;
                        }
                        scopes.add(new JsonScope('}', new LinkedHashSet<String>()));
                        // Opening a 65th scope fails, so at most 64 levels can nest.
                        if (scopes.size() > 64) {
                            return true;
                        }
                        continue;
                    }
                    if (c != '}') {
                        // Outside every scope only whitespace is allowed; inside a scope, digits,
                        // commas and literals are passed over.
                        if (scopes.isEmpty() && !this.isJsonWhitespace(s.charAt(i))) {
                            return true;
                        }
                        continue;
                    }
                }
                // The popped scope must close with the same character, so "{]" and "[}" fail, as
                // does a closer with nothing open.
                if (scopes.isEmpty() || scopes.remove(scopes.size() - 1).getClosing() != s.charAt(i)) {
                    return true;
                }
                if (scopes.isEmpty()) {
                    closed = true;
                }
            }
            else {
                if (scopes.isEmpty()) {
                    return true;
                }
                scopes.add(new JsonScope(']', null));
                if (scopes.size() > 64) {
                    return true;
                }
            }
        }
        // Empty or whitespace-only text fails because no object was opened, and "{" alone fails
        // because its scope is still open.
        return !scopes.isEmpty() || !opened || !closed;
    }

    public final boolean violatesSmallJsonLimits(final String s) {
        Intrinsics.checkNotNullParameter(s, "json");
        // Limits passed: small allows 131072 bytes and 4096 keys, medium allows twice the bytes,
        // bulk allows 67108864 bytes and 131072 keys, and the general check allows 2100000 bytes.
        return this.violatesLimits(s, 131072, 4096);
    }

    public final boolean violatesMediumJsonLimits(final String s) {
        Intrinsics.checkNotNullParameter(s, "json");
        return this.violatesLimits(s, 262144, 4096);
    }

    public final boolean violatesBulkJsonLimits(final String s) {
        Intrinsics.checkNotNullParameter(s, "json");
        return this.violatesLimits(s, 67108864, 131072);
    }

    public final boolean violatesJsonLimits(final String s) {
        Intrinsics.checkNotNullParameter(s, "json");
        return this.violatesLimits(s, 2100000, 4096);
    }
}

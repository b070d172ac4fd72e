/*
 * Converts bytes to and from unpadded URL-safe Base64 text, with both methods indexing the same
 * alphabet string. encode packs bits six at a time from a small accumulator. decode reverses the
 * packing, then accepts the text only if nothing is left over and re-encoding the result gives
 * back the same text, so each byte array has one accepted spelling. INSTANCE is the single shared
 * object, and no state is kept between calls.
 */
package ble.session;

import kotlin.jvm.internal.Intrinsics;

public final class Base64UrlCodec {

    public static final Base64UrlCodec INSTANCE = new Base64UrlCodec();
    private Base64UrlCodec() {
    }

    public final String encode(final byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "value");
        // The capacity is the exact output length: two bytes give (8 + 2) / 3 = 3 characters.
        final StringBuilder sb = new StringBuilder((bytes.length * 4 + 2) / 3);
        int i = 0;
        int i2 = 0;
        for (final byte b : bytes) {
            i = (i << 8) | (b & 255);
            i2 += 8;
            // The accumulator never holds more than 14 bits: at most 6 leftover bits plus the new
            // byte, and each emitted group is masked off below.
            while (i2 >= 6) {
                i2 -= 6;
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((i >> i2) & 63));
                if (i2 == 0) {
                    i = 0;
                } else {
                    i &= (1 << i2) - 1;
                }
            }
        }
        // Leftover bits move to the top of one last character with zeros below it; for {1, 2} the
        // tail holds 2 in 4 bits and emits index (2 << 2) = 8, giving "AQI".
        if (i2 > 0) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((i << (6 - i2)) & 63));
        }
        return sb.toString();
    }

    public final byte[] decode(final String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Empty text fails at once. So does a length of the form 4k+1, because its last character
        // carries only 6 bits and cannot finish a byte.
        if (value.length() > 0 && value.length() % 4 != 1) {
            final byte[] result = new byte[(value.length() * 6) / 8];
            int n = 0;
            int i = 0;
            int i2 = 0;
            int n2 = 0;
            while (true) {
                if (i < value.length()) {
                    final char char1 = value.charAt(i);
                    final int i3 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(char1);
                    if (i3 < 0) {
                        break;
                    }
                    final int n3 = (n2 << 6) | i3;
                    final int n4 = i2 + 6;
                    if (n4 >= 8) {
                        i2 = n4 - 8;
                        result[n] = (byte) (n3 >> i2);
                        final int n5 = n + 1;
                        if (i2 == 0) {
                            n2 = 0;
                        }
                        else {
                            // Only the bits not yet written are kept. For "AQJ" the final J leaves
                            // a remainder of 1, so the check below rejects it, while "AQI" leaves
                            // 0 and decodes to {1, 2}.
                            n2 = ((1 << i2) - 1) & n3;
                        }
                        n = n5;
                    }
                    else {
                        i2 = n4;
                        n2 = n3;
                    }
                    ++i;
                }
                else {
                    // Accept only the canonical encoding: no leftover bits and an exact round trip
                    if (n == result.length && n2 == 0 && INSTANCE.encode(result).equals(value)) {
                        return result;
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            throw new IllegalArgumentException("Failed requirement.");
        }
        throw new IllegalArgumentException("Failed requirement.");
    }
}

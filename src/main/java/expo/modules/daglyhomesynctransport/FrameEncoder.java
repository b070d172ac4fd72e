/*
 * Prefixes a payload with its length as a four-byte big-endian integer, returning a new array.
 */
package expo.modules.daglyhomesynctransport;

import kotlin.collections.ArraysKt;

public final class FrameEncoder {

    public static final FrameEncoder instance = new FrameEncoder();

    private FrameEncoder() {
    }

    public final byte[] frameWithLengthPrefix(final byte[] payload) {
        // Empty payloads and those over 1048576 bytes are rejected; a 300-byte payload gets the
        // prefix 00 00 01 2C.
        if (payload.length < 1 || payload.length > 1048576) {
            throw new IllegalArgumentException("DHS-IP-FRAME-1 payload length is invalid");
        }
        byte[] prefix = new byte[]{
                (byte) (payload.length >>> 24),
                (byte) (payload.length >>> 16),
                (byte) (payload.length >>> 8),
                (byte) payload.length
        };
        return ArraysKt.plus(prefix, payload);
    }
}

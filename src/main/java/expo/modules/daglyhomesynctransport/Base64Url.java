/*
 * Converts between bytes and unpadded URL-safe Base64 text that uses '-' and '_' and no '='
 * padding. Both directions stream bits through an int buffer: decoding adds six bits per character
 * and emits a byte whenever eight are ready, and encoding adds eight bits per byte and emits a
 * character for every six.
 */
package expo.modules.daglyhomesynctransport;

public final class Base64Url {

    public static final Base64Url instance = new Base64Url();

    private Base64Url() {
    }

    public final byte[] decodeBase64Url(final String value) {
        // Empty input is rejected, and so is a length of 4k+1, whose last character brings only
        // six bits, too few for a byte.
        if (value.length() <= 0 || value.length() % 4 == 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        int expected = (value.length() * 6) / 8;
        byte[] result = new byte[expected];
        int count = 0;
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            int symbol = alphabet.indexOf(ch);
            // '=' padding and any character outside the alphabet end up here and are rejected.
            if (symbol < 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            buffer = (buffer << 6) | symbol;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                result[count++] = (byte) (buffer >> bits);
                // Clearing the bits already emitted keeps buffer under eight bits, so the next
                // shift cannot overflow.
                int mask = (bits == 0) ? 0 : (1 << bits) - 1;
                buffer &= mask;
            }
        }
        // Leftover bits must be zero, so only the canonical form is accepted: "QQ" decodes to
        // 0x41, while "QR" yields the same byte with leftover bits 0001 and is rejected.
        if (count != expected || buffer != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return result;
    }

    public final String encodeBase64Url(final byte[] value) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        // The capacity is ceil(4n/3), the exact unpadded output length.
        StringBuilder output = new StringBuilder((value.length * 4 + 2) / 3);
        int buffer = 0;
        int bits = 0;
        for (byte b : value) {
            int unsigned = b & 0xFF;
            buffer = (buffer << 8) | unsigned;
            bits += 8;
            while (bits >= 6) {
                bits -= 6;
                int index = (buffer >> bits) & 0x3F;
                output.append(alphabet.charAt(index));
            }
            int mask = (bits == 0) ? 0 : (1 << bits) - 1;
            buffer = buffer & mask;
        }
        // A trailing partial group is filled with zero bits on the right: the byte 0x41 gives 'Q',
        // then its last two bits plus four zeros give 'Q' again, so the result is "QQ".
        if (bits > 0) {
            int index = (buffer << (6 - bits)) & 0x3F;
            output.append(alphabet.charAt(index));
        }
        return output.toString();
    }
}

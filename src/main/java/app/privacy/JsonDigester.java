/*
 * Turns a JSON action into a WearActionIdentity made of two SHA-256 digests, one over the whole
 * action and one over its authorityContext member. Each value is first rewritten into canonical
 * text with sorted object keys, recursing through objectEntry and arrayElement, so the key order
 * of the input never changes a digest. The text is hashed as UTF-8 and rendered as 64 lowercase
 * hex characters, the form ActionValidator.isValidActionId accepts.
 */
package app.privacy;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonDigester {
  public static final JsonDigester instance = new JsonDigester();

  private JsonDigester() {}

  public final WearActionIdentity buildIdentity(JSONObject action) {
    Intrinsics.checkNotNullParameter(action, "action");
    // Only schema versions 1 and 2 are accepted; a missing or different version returns null
    // instead of an identity.
    if (!SetsKt.setOf(new Integer[] {1, 2}).contains(action.optInt("schemaVersion", -1))) {
      return null;
    }
    JSONObject authorityContext = action.optJSONObject("authorityContext");
    // A missing authorityContext canonicalizes to the text null, so it still yields a fingerprint
    // instead of failing.
    return new WearActionIdentity(sha256Hex(canonicalJson(action)), sha256Hex(canonicalJson(authorityContext)));
  }

  // Serializes JSON with sorted object keys so equal content always yields the same text.
  private final String canonicalJson(Object value) {
    if (value == null) {
      return "null";
    }
    if (Intrinsics.areEqual(value, JSONObject.NULL)) {
      return "null";
    }
    if (value instanceof JSONObject) {
      Iterator keysIterator = ((JSONObject) value).keys();
      List keys = SequencesKt.toList(SequencesKt.asSequence(keysIterator));
      List sortedKeys = CollectionsKt.sorted(keys);
      // Example: {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}, with no spaces.
      return CollectionsKt.joinToString(sortedKeys, ",", "{", "}", -1, "...", key -> {
        return objectEntry(value, (String) key);
      });
    }
    if (value instanceof JSONArray) {
      return CollectionsKt.joinToString(RangesKt.until(0, ((JSONArray) value).length()), ",", "[", "]", -1, "...", index -> {
        return arrayElement(value, (Integer) index);
      });
    } else if (value instanceof String) {
      String quoted = JSONObject.quote((String) value);
      return quoted;
    } else {
      // Any other value is quoted as a string of its toString text. Numbers keep their own text,
      // so an integer 1 gives "1" and a double 1.0 gives "1.0", and the two hash differently.
      if (!(value instanceof Number) && !(value instanceof Boolean)) {
        String quotedText = JSONObject.quote(value.toString());
        return quotedText;
      }
      return value.toString();
    }
  }

  private static final CharSequence objectEntry(Object value, String key) {
    try {
      // Keys are quoted and escaped the same way as string values.
      return JSONObject.quote(key) + ":" + instance.canonicalJson(((JSONObject) value).get(key));
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private static final CharSequence arrayElement(Object value, int index) {
    try {
      return instance.canonicalJson(((JSONArray) value).get(index));
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private final String sha256Hex(String value) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      Charset charset = StandardCharsets.UTF_8;
      byte[] bytes = value.getBytes(charset);
      byte[] digest = messageDigest.digest(bytes);
      return ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> {
        return hexByte((Byte) b);
      });
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private static final CharSequence hexByte(byte it) {
    // Formatting a Byte with %02x treats it as unsigned, so -1 prints as ff and each byte gives
    // exactly two digits.
    return String.format("%02x", it);
  }

  // Rethrows checked exceptions unchanged from places that cannot declare them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

package app.privacy;

import Ff.o_2;
import Lf.h_2;
import Yg.l_2;
import rf.Y_2;
import rf.n_2;
import rf.u_2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds identities from SHA-256 digests of canonical JSON. The output is 64 lowercase hex
 * characters, the format ActionValidator.isValidActionId accepts.
 */
public final class JsonDigester {
  public static final JsonDigester instance = new JsonDigester();

  private JsonDigester() {}

  /**
   * Returns null unless schemaVersion is 1 or 2. A missing authorityContext hashes the text
   * "null", not an empty string. The action digest also covers authorityContext.
   */
  public final WearActionIdentity buildIdentity(JSONObject action) {
    o_2.g(action, "action");
    if (!Y_2.i(new Integer[] {1, 2}).contains(action.optInt("schemaVersion", -1))) {
      return null;
    }
    JSONObject authorityContext = action.optJSONObject("authorityContext");
    return new WearActionIdentity(sha256Hex(canonicalJson(action)), sha256Hex(canonicalJson(authorityContext)));
  }

  // Serializes JSON with sorted object keys so equal content always yields the same text.
  private final String canonicalJson(Object value) {
    if (value == null) {
      return "null";
    }
    // JSON null and Java null give the same text, so both hash alike.
    if (o_2.c(value, JSONObject.NULL)) {
      return "null";
    }
    if (value instanceof JSONObject) {
      Iterator keysIterator = ((JSONObject) value).keys();
      o_2.f(keysIterator, "keys(...)");
      List keys = l_2.U(l_2.g(keysIterator));
      List sortedKeys = u_2.U0(keys);
      return u_2.B0(sortedKeys, ",", "{", "}", 0, null, key -> {
        return objectEntry(value, (String) key);
      }, 24, null);
    }
    if (value instanceof JSONArray) {
      // Array order is kept. Only object keys are sorted.
      return u_2.B0(h_2.x(0, ((JSONArray) value).length()), ",", "[", "]", 0, null, index -> {
        return arrayElement(value, (Integer) index);
      }, 24, null);
    } else if (value instanceof String) {
      String quoted = JSONObject.quote((String) value);
      o_2.f(quoted, "quote(...)");
      return quoted;
    } else {
      // Values that are not JSON types are quoted from toString(). Numbers use their own toString,
      // so 1 and 1.0 give different text and different digests.
      if (!(value instanceof Number) && !(value instanceof Boolean)) {
        String quotedText = JSONObject.quote(value.toString());
        o_2.f(quotedText, "quote(...)");
        return quotedText;
      }
      return value.toString();
    }
  }

  /**
   * Any exception from get() is rethrown unchanged, even inside the joining lambda.
   */
  private static final CharSequence objectEntry(Object value, String key) {
    try {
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
      o_2.f(charset, "UTF_8");
      byte[] bytes = value.getBytes(charset);
      o_2.f(bytes, "getBytes(...)");
      byte[] digest = messageDigest.digest(bytes);
      o_2.f(digest, "digest(...)");
      // Each byte becomes two hex digits with no separator. For example, 32 bytes give 64
      // characters.
      return n_2.z0(digest, "", null, null, 0, null, b -> {
        return hexByte((Byte) b);
      }, 30, null);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private static final CharSequence hexByte(byte it) {
    // Negative bytes format as unsigned: -1 gives "ff", 10 gives "0a".
    String format = String.format("%02x", Arrays.copyOf(new Object[] {it}, 1));
    o_2.f(format, "format(...)");
    return format;
  }

  // Rethrows checked exceptions unchanged from places that cannot declare them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

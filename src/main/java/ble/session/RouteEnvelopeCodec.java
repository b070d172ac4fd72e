/*
 * Validates the JSON requests for opening an inbound relay envelope or materializing an outbound
 * one, and turns them into small immutable value objects or throws. Both parse methods go through
 * parseStrictJson, which caps size, runs JsonStructureChecker and demands an exact key set. They
 * then require an integer version of 1 and a fixed method name before parseRoute builds a Route.
 * An open request also carries exact envelope bytes, which must hash to the stated SHA-256 digest
 * and then pass verifyEnvelope. Most rejections are IllegalArgumentException with a generic
 * message, while org.json lookups can throw JSONException, which the public parse methods rethrow
 * undeclared.
 */
package ble.session;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

public final class RouteEnvelopeCodec {
   /**
    * Ordered labels returned by getPartNames; two of them, relay-route-header and
    * relay-route-ciphertext, are the labels verifyEnvelope passes to labeledHash.
    */
   private static final List PART_NAMES;
   private static final Regex BASE64URL_PATTERN;
   private static final Regex BASE64URL_43_PATTERN;
   private static final Regex HEX64_PATTERN;
   private static final Regex DECIMAL_U64_PATTERN;
   private static final Regex RFC3339_UTC_PATTERN;
   /**
    * 2^64 − 1, the largest value isValidU64Decimal accepts; it is held as a BigInteger because it
    * exceeds the signed long range.
    */
   private static final BigInteger U64_MAX;
   private static final BigInteger P256_ORDER;
   /**
    * Upper bound for s in isValidSignatureScalars.
    */
   private static final BigInteger P256_HALF_ORDER;
   /**
    * Shared singleton; the codec itself keeps only constant static tables.
    */
   public static final RouteEnvelopeCodec INSTANCE = new RouteEnvelopeCodec();
   /**
    * Exact key sets: requireKeys compares a parsed object's keys against one of these by set
    * equality, so a missing key and an extra key both reject the object. Route keys are camelCase,
    * as Route.toJson writes them, while envelope fields are snake_case.
    */
   private static final Set ROUTE_KEYS = SetsKt.setOf(new String[]{"opaqueRoute", "routeGeneration"});
   private static final Set MATERIALIZE_KEYS = SetsKt.setOf(new String[]{"version", "method", "requestId", "route"});
   private static final Set OPEN_KEYS = SetsKt.setOf(new String[]{"version", "method", "envelopeDigestHex", "route", "exactEnvelopeBase64Url"});
   private static final Set ENVELOPE_KEYS = SetsKt.setOf(new String[]{"schema_version", "profile", "body", "ciphertext_bytes", "tag_16_bytes", "forwarder_signature"});
   private static final Set BODY_KEYS = SetsKt.setOf(new String[]{"header", "header_digest", "relay_ciphertext_digest", "route_wrap"});
   private static final Set HEADER_KEYS = SetsKt.setOf(new String[]{"schema_version", "profile", "opaque_route", "route_generation_u64", "relay_retention_expires_at", "ciphertext_length_bytes", "nonce_12_bytes"});

   private RouteEnvelopeCodec() {
   }

   public final List getPartNames() {
      return PART_NAMES;
   }

   /**
    * Checks that exactBytes form a well-formed route envelope bound to expectedRoute, returning
    * normally on success and throwing otherwise. Cheap format checks run first, and the route
    * comparison runs before any base64 decoding or hashing. The byte-exact canonical comparison is
    * the last step.
    */
   public final void verifyEnvelope(byte[] exactBytes, Route expectedRoute) throws JSONException {
      Intrinsics.checkNotNullParameter(exactBytes, "exactBytes");
      Intrinsics.checkNotNullParameter(expectedRoute, "expectedRoute");
      // Size gate of 1 to 1572864 bytes, the same upper bound parseOpenRequest applies when it
      // decodes the base64 text.
      if (exactBytes.length == 0 || exactBytes.length > 1572864) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         // Decoding then re-encoding rejects bytes that are not valid UTF-8, because malformed
         // sequences become replacement characters whose encoding differs from the original.
         String json = new String(exactBytes, Charsets.UTF_8);
         byte[] reencoded = json.getBytes(Charsets.UTF_8);
         if (!Arrays.equals(reencoded, exactBytes)) {
            throw new IllegalArgumentException("Failed requirement.");
         } else if (JsonStructureChecker.INSTANCE.violatesJsonLimits(json)) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            JSONObject root = new JSONObject(json);
            this.requireKeys(root, ENVELOPE_KEYS);
            // requireVersionOne accepts only an Integer equal to 1, so 1.0 or the string "1" fail.
            this.requireVersionOne(root, "schema_version");
            if (!Intrinsics.areEqual(root.getString("profile"), "DHS-001-RELAY-ROUTE-ENVELOPE-1")) {
               throw new IllegalArgumentException("Failed requirement.");
            } else {
               JSONObject body = root.getJSONObject("body");
               Intrinsics.checkNotNull(body);
               this.requireKeys(body, BODY_KEYS);
               JSONObject header = body.getJSONObject("header");
               Intrinsics.checkNotNull(header);
               this.requireKeys(header, HEADER_KEYS);
               this.requireVersionOne(header, "schema_version");
               if (!Intrinsics.areEqual(header.getString("profile"), "DHS-001-RELAY-ROUTE-HEADER-1")) {
                  throw new IllegalArgumentException("Failed requirement.");
               } else {
                  String opaqueRoute = header.getString("opaque_route");
                  Regex validator = BASE64URL_43_PATTERN;
                  Intrinsics.checkNotNull(opaqueRoute);
                  // 43 base64url characters is the unpadded length for 32 bytes: 256 bits over
                  // 6-bit characters rounds up to 43.
                  if (!validator.matches(opaqueRoute)) {
                     throw new IllegalArgumentException("Failed requirement.");
                  } else {
                     String routeGeneration = header.getString("route_generation_u64");
                     Intrinsics.checkNotNull(routeGeneration);
                     if (!this.isValidU64Decimal(routeGeneration)) {
                        throw new IllegalArgumentException("Failed requirement.");
                     } else if (Intrinsics.areEqual(opaqueRoute, expectedRoute.getOpaqueRoute()) && Intrinsics.areEqual(routeGeneration, expectedRoute.getRouteGeneration())) {
                        validator = RFC3339_UTC_PATTERN;
                        String expiresAt = header.getString("relay_retention_expires_at");
                        Intrinsics.checkNotNull(expiresAt);
                        if (!validator.matches(expiresAt)) {
                           throw new IllegalArgumentException("Failed requirement.");
                        } else {
                           // The result is discarded; the call only throws on text that the regex
                           // lets through but that is no real instant, since the pattern accepts
                           // day 31 in every month.
                           Instant.parse(expiresAt);
                           String ciphertextLength = header.getString("ciphertext_length_bytes");
                           Intrinsics.checkNotNull(ciphertextLength);
                           if (!this.isValidU64Decimal(ciphertextLength)) {
                              throw new IllegalArgumentException("Failed requirement.");
                           } else {
                              String nonceText = header.getString("nonce_12_bytes");
                              Intrinsics.checkNotNullExpressionValue(nonceText, "getString(...)");
                              // The nonce is decoded only to enforce a canonical 12-byte base64url
                              // value; the bytes are wiped at once, and the later digest uses the
                              // original text.
                              Arrays.fill(this.decodeBase64Url(nonceText, 12, 12), (byte)0);
                              String ciphertextText = root.getString("ciphertext_bytes");
                              Intrinsics.checkNotNullExpressionValue(ciphertextText, "getString(...)");
                              byte[] ciphertext = this.decodeBase64Url(ciphertextText, 1, 1178880);
                              // String comparison works as a numeric comparison here because
                              // neither side has leading zeros: a 1000-byte ciphertext must be
                              // declared as "1000".
                              if (!Intrinsics.areEqual(ciphertextLength, String.valueOf(ciphertext.length))) {
                                 throw new IllegalArgumentException("Failed requirement.");
                              } else {
                                 String tagText = root.getString("tag_16_bytes");
                                 Intrinsics.checkNotNullExpressionValue(tagText, "getString(...)");
                                 byte[] tag = this.decodeBase64Url(tagText, 16, 16);
                                 String wrapText = body.getString("route_wrap");
                                 Intrinsics.checkNotNullExpressionValue(wrapText, "getString(...)");
                                 byte[] wrap = this.decodeBase64Url(wrapText, 256, 256);
                                 String signatureText = root.getString("forwarder_signature");
                                 Intrinsics.checkNotNullExpressionValue(signatureText, "getString(...)");
                                 byte[] signature = this.decodeBase64Url(signatureText, 64, 64);
                                 // Only the scalar ranges of the signature are checked here; no
                                 // public key takes part in this method.
                                 if (!this.isValidSignatureScalars(signature)) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                 } else {
                                    byte[][] headerParts = new byte[1][];
                                    PossessionKeys possessionKeys = PossessionKeys.INSTANCE;
                                    // The header digest covers the header's canonical JSON bytes
                                    // under the relay-route-header label, so a change to any
                                    // header field changes it.
                                    headerParts[0] = possessionKeys.canonicalJsonBytes(header);
                                    byte[] actualHeaderDigest = possessionKeys.labeledHash("relay-route-header", headerParts);
                                    String headerDigestText = body.getString("header_digest");
                                    Intrinsics.checkNotNullExpressionValue(headerDigestText, "getString(...)");
                                    byte[] expectedDigest = this.decodeBase64Url(headerDigestText, 32, 32);
                                    // MessageDigest.isEqual compares the full arrays, and the
                                    // expected side is already known to be 32 bytes.
                                    if (!MessageDigest.isEqual(actualHeaderDigest, expectedDigest)) {
                                       throw new IllegalArgumentException("Failed requirement.");
                                    } else {
                                       String nonceField = header.getString("nonce_12_bytes");
                                       // The ciphertext digest is taken over a fresh object that
                                       // holds the three base64url strings exactly as they appear
                                       // in the envelope, not over the decoded bytes.
                                       byte[] actualCiphertextDigest = possessionKeys.labeledHash("relay-route-ciphertext", new byte[][]{possessionKeys.canonicalJsonBytes(new JSONObject().put("nonce_12_bytes", nonceField).put("ciphertext_bytes", root.getString("ciphertext_bytes")).put("tag_16_bytes", root.getString("tag_16_bytes")))});
                                       String ciphertextDigestText = body.getString("relay_ciphertext_digest");
                                       Intrinsics.checkNotNullExpressionValue(ciphertextDigestText, "getString(...)");
                                       expectedDigest = this.decodeBase64Url(ciphertextDigestText, 32, 32);
                                       if (!MessageDigest.isEqual(actualCiphertextDigest, expectedDigest)) {
                                          throw new IllegalArgumentException("Failed requirement.");
                                       } else if (Intrinsics.areEqual(possessionKeys.canonicalJson(root), json)) {
                                          // The envelope must already be in canonical form.
                                          Arrays.fill(actualHeaderDigest, (byte)0);
                                          Arrays.fill(actualCiphertextDigest, (byte)0);
                                          Arrays.fill(ciphertext, (byte)0);
                                          Arrays.fill(tag, (byte)0);
                                          Arrays.fill(wrap, (byte)0);
                                          Arrays.fill(signature, (byte)0);
                                       } else {
                                          throw new IllegalArgumentException("Failed requirement.");
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     } else {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Parses an openInboundAsync request and fully verifies the envelope it carries before
    * returning an OpenRequest. The digest check comes first, so verifyEnvelope only inspects an
    * envelope whose SHA-256 equals envelopeDigestHex, and the route it is checked against is the
    * one from this request.
    */
   public final OpenRequest parseOpenRequest(String json) {
      try {
         Intrinsics.checkNotNullParameter(json, "json");
         JSONObject root = this.parseStrictJson(json, OPEN_KEYS);
         this.requireVersionOne(root, "version");
         if (!Intrinsics.areEqual(root.getString("method"), "openInboundAsync")) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            String envelopeDigestHex = root.getString("envelopeDigestHex");
            Regex validator = HEX64_PATTERN;
            Intrinsics.checkNotNull(envelopeDigestHex);
            if (!validator.matches(envelopeDigestHex)) {
               throw new IllegalArgumentException("Failed requirement.");
            } else {
               JSONObject routeObject = root.getJSONObject("route");
               Intrinsics.checkNotNullExpressionValue(routeObject, "getJSONObject(...)");
               Route route = this.parseRoute(routeObject);
               String envelopeText = root.getString("exactEnvelopeBase64Url");
               Intrinsics.checkNotNullExpressionValue(envelopeText, "getString(...)");
               // The 1572864-byte cap matches verifyEnvelope's own, so decoding never yields a
               // size that verifyEnvelope would reject for length alone.
               byte[] exact = this.decodeBase64Url(envelopeText, 1, 1572864);

               OpenRequest openRequest;
               try {
                  byte[] digest = PossessionKeys.INSTANCE.sha256(exact);
                  Intrinsics.checkNotNull(envelopeDigestHex);
                  // HEX64_PATTERN guaranteed 64 lowercase hex digits, so hexToBytes yields 32
                  // bytes, the SHA-256 length.
                  if (!MessageDigest.isEqual(digest, this.hexToBytes(envelopeDigestHex))) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  this.verifyEnvelope(exact, route);
                  openRequest = new OpenRequest(envelopeDigestHex, route);
               } finally {
                  // The decoded envelope is wiped whether verification succeeds or throws.
                  Arrays.fill(exact, (byte)0);
               }

               return openRequest;
            }
         }
      } catch (JSONException e) {
         // sneakyThrow lets the checked JSONException escape unchanged although the method
         // declares none; the call never returns, and the throw keyword is there only for the
         // compiler.
         throw sneakyThrow(e);
      }
   }

   /**
    * Parses a materializeDurableOutboundAsync request into a MaterializeRequest. It carries no
    * envelope, so only the request id format and the route are checked.
    */
   public final MaterializeRequest parseMaterializeRequest(String json) {
      try {
         Intrinsics.checkNotNullParameter(json, "json");
         JSONObject root = this.parseStrictJson(json, MATERIALIZE_KEYS);
         this.requireVersionOne(root, "version");
         if (!Intrinsics.areEqual(root.getString("method"), "materializeDurableOutboundAsync")) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            String requestId = root.getString("requestId");
            Intrinsics.checkNotNull(requestId);
            // requestId is only matched against the 43-character pattern; it is never decoded.
            if (!BASE64URL_43_PATTERN.matches(requestId)) {
               throw new IllegalArgumentException("Failed requirement.");
            } else {
               JSONObject routeObject = root.getJSONObject("route");
               Intrinsics.checkNotNullExpressionValue(routeObject, "getJSONObject(...)");
               return new MaterializeRequest(requestId, this.parseRoute(routeObject));
            }
         }
      } catch (JSONException e) {
         throw sneakyThrow(e);
      }
   }

   private final JSONObject parseStrictJson(String json, Set keys) throws JSONException {
      byte[] bytes = json.getBytes(Charsets.UTF_8);
      int length = bytes.length;
      // Size is measured in UTF-8 bytes, and 2 to 2,100,000 are accepted; two bytes is the
      // smallest possible object, {}.
      if (2 <= length && length < 2100001) {
         if (JsonStructureChecker.INSTANCE.violatesJsonLimits(json)) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            JSONObject root = new JSONObject(json);
            // Only top-level keys are checked here; nested objects such as route get their own
            // requireKeys call from parseRoute.
            this.requireKeys(root, keys);
            return root;
         }
      } else {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   /**
    * Builds a Route from an object with exactly opaqueRoute and routeGeneration. It applies the
    * same formats as the envelope header, so the two can later be compared as strings.
    */
   private final Route parseRoute(JSONObject root) throws JSONException {
      this.requireKeys(root, ROUTE_KEYS);
      String opaqueRoute = root.getString("opaqueRoute");
      Regex validator = BASE64URL_43_PATTERN;
      Intrinsics.checkNotNull(opaqueRoute);
      if (!validator.matches(opaqueRoute)) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         String routeGeneration = root.getString("routeGeneration");
         Intrinsics.checkNotNull(routeGeneration);
         if (!this.isValidU64Decimal(routeGeneration)) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            return new Route(opaqueRoute, routeGeneration);
         }
      }
   }

   private final void requireKeys(JSONObject root, Set keys) {
      Iterator<String> keyIterator = root.keys();
      Intrinsics.checkNotNullExpressionValue(keyIterator, "keys(...)");
      // Keys are gathered into a set, so their order is irrelevant. For example, {version, method,
      // requestId} fails against MATERIALIZE_KEYS because route is missing.
      Set keySet = SequencesKt.toSet(SequencesKt.asSequence(keyIterator));
      if (!Intrinsics.areEqual(keySet, keys)) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   private final void requireVersionOne(JSONObject root, String field) {
      // opt returns null for an absent key, which fails the instanceof test instead of throwing.
      Object version = root.opt(field);
      if (!(version instanceof Integer) || !Intrinsics.areEqual(version, 1)) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   private final byte[] decodeBase64Url(String encoded, int minLength, int maxLength) {
      if (!BASE64URL_PATTERN.matches(encoded)) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         // BASE64URL_PATTERN already rejects '=', whitespace and empty input.
         byte[] bytes = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
         int length = bytes.length;
         // The bounds apply to decoded bytes, not characters: nonce_12_bytes must decode to
         // exactly 12 bytes, which is 16 characters.
         if (minLength <= length && length <= maxLength) {
            // Only the canonical unpadded URL-safe encoding is accepted.
            String reencoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Re-encoding rejects other spellings that decode to the same bytes, such as a
            // 43-character string whose last character has nonzero unused low bits.
            if (!Intrinsics.areEqual(reencoded, encoded)) {
               throw new IllegalArgumentException("Failed requirement.");
            } else {
               Intrinsics.checkNotNullExpressionValue(bytes, "also(...)");
               return bytes;
            }
         } else {
            throw new IllegalArgumentException("Failed requirement.");
         }
      }
   }

   /**
    * Converts each pair of hex digits to one byte. It depends on the caller having matched
    * HEX64_PATTERN, so the length is even and every pair parses.
    */
   private final byte[] hexToBytes(String hex) {
      byte[] bytes = new byte[hex.length() / 2];

      for(int index = 0; index < bytes.length; ++index) {
         int start = index * 2;
         String pair = hex.substring(start, start + 2);
         Intrinsics.checkNotNullExpressionValue(pair, "substring(...)");
         // parseInt yields 0 to 255 for a pair, and the cast keeps the low eight bits, so "ff"
         // becomes -1 as a signed byte.
         bytes[index] = (byte)Integer.parseInt(pair, CharsKt.checkRadix(16));
      }

      return bytes;
   }

   // r must lie in [1, n) and s in [1, n/2] (low-S form) for the P-256 group order n.
   private final boolean isValidSignatureScalars(byte[] signature) {
      // By this point the signature has exactly 64 bytes. It is split into r from bytes 0–31 and s
      // from bytes 32–63, and each is read as an unsigned big-endian number because of signum 1.
      byte[] rBytes = ArraysKt.copyOfRange(signature, 0, 32);
      BigInteger r = new BigInteger(1, rBytes);
      byte[] sBytes = ArraysKt.copyOfRange(signature, 32, 64);
      BigInteger s = new BigInteger(1, sBytes);
      BigInteger one = BigInteger.ONE;
      return r.compareTo(one) >= 0 && r.compareTo(P256_ORDER) < 0 && s.compareTo(one) >= 0 && s.compareTo(P256_HALF_ORDER) <= 0;
   }

   private final boolean isValidU64Decimal(String value) {
      // The pattern admits 1 to 20 digits with no leading zero, which excludes 0. The BigInteger
      // bound then drops 20-digit values above U64_MAX: 18446744073709551616 fails while
      // 18446744073709551615 passes.
      return DECIMAL_U64_PATTERN.matches(value) && (new BigInteger(value)).compareTo(U64_MAX) <= 0;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure makes the cast to T a no-op at run time, so the original Throwable is thrown as it
      // is.
      throw (T) thrown;
   }

   static {
      PART_NAMES = CollectionsKt.listOf(new String[]{"relay-route-header", "relay-route-aad", "relay-route-ciphertext", "relay-route-wrap-info", "relay-route-wrap-aad", "relay-route-body", "relay-route-signature"});
      BASE64URL_PATTERN = new Regex("^[A-Za-z0-9_-]+$");
      BASE64URL_43_PATTERN = new Regex("^[A-Za-z0-9_-]{43}$");
      HEX64_PATTERN = new Regex("^[0-9a-f]{64}$");
      DECIMAL_U64_PATTERN = new Regex("^[1-9][0-9]{0,19}$");
      // Timestamps must be UTC, with exactly three fractional digits and a Z suffix; offsets or
      // any other precision do not match.
      RFC3339_UTC_PATTERN = new Regex("^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]\\.[0-9]{3}Z$");
      U64_MAX = new BigInteger("18446744073709551615");
      P256_ORDER = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
      // The order is odd, so the shift gives floor(n/2), the largest s allowed in low-S form.
      P256_HALF_ORDER = P256_ORDER.shiftRight(1);
   }

   /**
    * Immutable pair identifying a route, compared by both strings. toJson writes the camelCase
    * keys that parseRoute reads, so valid output parses back to an equal Route.
    */
   public static final class Route {
      private final String opaqueRoute;
      private final String routeGeneration;

      public Route(String opaqueRoute, String routeGeneration) {
         Intrinsics.checkNotNullParameter(opaqueRoute, "opaqueRoute");
         Intrinsics.checkNotNullParameter(routeGeneration, "routeGeneration");
         this.opaqueRoute = opaqueRoute;
         this.routeGeneration = routeGeneration;
      }

      public final String getOpaqueRoute() {
         return this.opaqueRoute;
      }

      public final String getRouteGeneration() {
         return this.routeGeneration;
      }

      public final JSONObject toJson() throws JSONException {
         return (new JSONObject()).put("opaqueRoute", this.opaqueRoute).put("routeGeneration", this.routeGeneration);
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof Route)) {
            return false;
         } else {
            Route otherRoute = (Route)other;
            if (!Intrinsics.areEqual(this.opaqueRoute, otherRoute.opaqueRoute)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.routeGeneration, otherRoute.routeGeneration);
            }
         }
      }

      public int hashCode() {
         // Combines the two field hashes with multiplier 31, consistent with equals, which
         // compares the same two fields.
         return this.opaqueRoute.hashCode() * 31 + this.routeGeneration.hashCode();
      }

      public String toString() {
         return "Route(opaqueRoute=" + this.opaqueRoute + ", routeGeneration=" + this.routeGeneration + ")";
      }
   }

   /**
    * Value object returned by parseMaterializeRequest; two instances are equal when both the
    * request id and the route match.
    */
   public static final class MaterializeRequest {
      private final String requestId;
      private final Route route;

      public MaterializeRequest(String requestId, Route route) {
         Intrinsics.checkNotNullParameter(requestId, "requestId");
         Intrinsics.checkNotNullParameter(route, "route");
         this.requestId = requestId;
         this.route = route;
      }

      public final String getRequestId() {
         return this.requestId;
      }

      public final Route getRoute() {
         return this.route;
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof MaterializeRequest)) {
            return false;
         } else {
            MaterializeRequest otherRequest = (MaterializeRequest)other;
            if (!Intrinsics.areEqual(this.requestId, otherRequest.requestId)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.route, otherRequest.route);
            }
         }
      }

      public int hashCode() {
         return this.requestId.hashCode() * 31 + this.route.hashCode();
      }

      public String toString() {
         return "MaterializeRequest(requestId=" + this.requestId + ", route=" + this.route + ")";
      }
   }

   /**
    * Value object returned by parseOpenRequest. It keeps the verified digest hex and the route but
    * not the envelope bytes, which are wiped before it is returned.
    */
   public static final class OpenRequest {
      private final String envelopeDigestHex;
      private final Route route;

      public OpenRequest(String envelopeDigestHex, Route route) {
         Intrinsics.checkNotNullParameter(envelopeDigestHex, "envelopeDigestHex");
         Intrinsics.checkNotNullParameter(route, "route");
         this.envelopeDigestHex = envelopeDigestHex;
         this.route = route;
      }

      public final String getEnvelopeDigestHex() {
         return this.envelopeDigestHex;
      }

      public final Route getRoute() {
         return this.route;
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof OpenRequest)) {
            return false;
         } else {
            OpenRequest otherRequest = (OpenRequest)other;
            if (!Intrinsics.areEqual(this.envelopeDigestHex, otherRequest.envelopeDigestHex)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.route, otherRequest.route);
            }
         }
      }

      public int hashCode() {
         return this.envelopeDigestHex.hashCode() * 31 + this.route.hashCode();
      }

      public String toString() {
         return "OpenRequest(envelopeDigestHex=" + this.envelopeDigestHex + ", route=" + this.route + ")";
      }
   }
}

/*
 * Checks incoming action ids and result objects against fixed shapes, and compares two action
 * identities. An id must be exactly 64 lowercase hex characters, the form JsonDigester produces. A
 * result must have exactly five keys, schema version 2, the expected action id, one of three
 * statuses, a message of at most 300 characters and a positive completion time.
 */
package app.privacy;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import org.json.JSONObject;

public abstract class ActionValidator {
  public static final boolean isValidActionId(String value) {
    return matchesSha256Hex(value);
  }

  public static final boolean isValidResult(String actionId, JSONObject result) {
    return matchesResultShape(actionId, result);
  }

  private static final boolean matchesSha256Hex(String value) {
    return new Regex("^[0-9a-f]{64}$").matches(value);
  }

  private static final boolean matchesResultShape(String actionId, JSONObject result) {
    return result.length() == 5
      && result.optInt("schemaVersion", -1) == 2
      && Intrinsics.areEqual(result.optString("actionId"), actionId)
      && SetsKt.setOf(new String[] {"accepted", "needs_confirmation", "rejected"}).contains(result.optString("status"))
      && result.optString("message").length() <= 300
      && result.optLong("completedAtEpochMs", -1L) > 0;
  }

  public static final boolean identitiesMatch(WearActionIdentity left, WearActionIdentity right) {
    Intrinsics.checkNotNullParameter(left, "left");
    Intrinsics.checkNotNullParameter(right, "right");
    // Both digests must be equal, so two identities with the same envelope but different authority
    // fingerprints do not match.
    return Intrinsics.areEqual(left.getEnvelopeDigest(), right.getEnvelopeDigest())
      && Intrinsics.areEqual(left.getAuthorityFingerprint(), right.getAuthorityFingerprint());
  }
}

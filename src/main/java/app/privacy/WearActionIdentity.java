/*
 * Value pair of two SHA-256 hex digests built by JsonDigester, one for a whole action and one for
 * its authorityContext. Both must be non-null, and equality and hashing use both fields, the same
 * test ActionValidator.identitiesMatch applies.
 */
package app.privacy;

import kotlin.jvm.internal.Intrinsics;

public final class WearActionIdentity {
  private final String envelopeDigest;
  private final String authorityFingerprint;

  public WearActionIdentity(String envelopeDigest, String authorityFingerprint) {
    Intrinsics.checkNotNullParameter(envelopeDigest, "envelopeDigest");
    Intrinsics.checkNotNullParameter(authorityFingerprint, "authorityFingerprint");
    this.envelopeDigest = envelopeDigest;
    this.authorityFingerprint = authorityFingerprint;
  }

  public final String getAuthorityFingerprint() {
    return this.authorityFingerprint;
  }

  public final String getEnvelopeDigest() {
    return this.envelopeDigest;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof WearActionIdentity)) {
      return false;
    }
    WearActionIdentity it = (WearActionIdentity) other;
    if (!Intrinsics.areEqual(this.envelopeDigest, it.envelopeDigest)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.authorityFingerprint, it.authorityFingerprint)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = this.envelopeDigest.hashCode();
    // The first hash is multiplied by 31 before the second is added, so swapping the two digests
    // gives a different hash.
    return (result * 31) + this.authorityFingerprint.hashCode();
  }

  @Override
  public String toString() {
    // The text form shows both digests in full.
    return "DaglyWearActionIdentity(envelopeDigest=" + this.envelopeDigest + ", authorityFingerprint=" + this.authorityFingerprint + ")";
  }
}

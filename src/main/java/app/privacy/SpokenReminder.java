/*
 * Immutable record of one scheduled reminder: its id, either spoken text or a custom audio file
 * URI, the fire time in epoch milliseconds, and whether an exact alarm was requested.
 * SpokenReminderScheduler builds these from payloads, stores them as JSON and parses them back.
 * Equality, hashing and the text form cover all five fields.
 */
package app.privacy;

import kotlin.jvm.internal.Intrinsics;

public final class SpokenReminder {
  private final String notificationId;
  private final String spokenText;
  private final String customAudioFileUri;
  private final long fireAtEpochMs;
  private final boolean exact;

  /**
   * Only the id must be non-null. The scheduler fills exactly one of spokenText and
   * customAudioFileUri and leaves the other null.
   */
  public SpokenReminder(String notificationId, String spokenText, String customAudioFileUri, long fireAtEpochMs, boolean exact) {
    Intrinsics.checkNotNullParameter(notificationId, "notificationId");
    this.notificationId = notificationId;
    this.spokenText = spokenText;
    this.customAudioFileUri = customAudioFileUri;
    this.fireAtEpochMs = fireAtEpochMs;
    this.exact = exact;
  }

  public final String getCustomAudioFileUri() {
    return this.customAudioFileUri;
  }

  public final boolean isExact() {
    return this.exact;
  }

  public final long getFireAtEpochMs() {
    return this.fireAtEpochMs;
  }

  public final String getNotificationId() {
    return this.notificationId;
  }

  public final String getSpokenText() {
    return this.spokenText;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SpokenReminder)) {
      return false;
    }
    SpokenReminder it = (SpokenReminder) other;
    if (!Intrinsics.areEqual(this.notificationId, it.notificationId)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.spokenText, it.spokenText)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.customAudioFileUri, it.customAudioFileUri)) {
      return false;
    }
    if (this.fireAtEpochMs != it.fireAtEpochMs) {
      return false;
    }
    return this.exact == it.exact;
  }

  @Override
  public int hashCode() {
    int result = this.notificationId.hashCode();
    // A null text or URI hashes as 0, which agrees with equals treating two nulls as equal.
    int result2 = (result * 31) + (this.spokenText == null ? 0 : this.spokenText.hashCode());
    int result3 = (result2 * 31) + (this.customAudioFileUri != null ? this.customAudioFileUri.hashCode() : 0);
    return (((result3 * 31) + Long.hashCode(this.fireAtEpochMs)) * 31) + Boolean.hashCode(this.exact);
  }

  @Override
  public String toString() {
    // The text form includes the spoken text and the file URI in full.
    return "DaglySpokenReminder(notificationId=" + this.notificationId + ", spokenText=" + this.spokenText + ", customAudioFileUri=" + this.customAudioFileUri + ", fireAtEpochMs=" + this.fireAtEpochMs + ", exact=" + this.exact + ")";
  }
}

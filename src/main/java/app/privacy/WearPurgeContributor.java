package app.privacy;

import android.content.Context;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Purge contributor for the Wear data paths and the preference files they own.
 */
public final class WearPurgeContributor implements PurgeContributor {
  public static final WearPurgeContributor INSTANCE = new WearPurgeContributor();
  private static final String ID = "wear";

  private WearPurgeContributor() {}

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean matchesPath(String path) {
    // Matches the agenda's path, and the reminder, action, ack, receipt and analytics paths by prefix.
    return "/dagly/agenda".equals(path)
        || StringsKt.startsWith(path, "/dagly/reminders/", false)
        || StringsKt.startsWith(path, "/dagly/actions/", false)
        || StringsKt.startsWith(path, "/dagly/action-acks/", false)
        || StringsKt.startsWith(path, "/dagly/action-receipts/", false)
        || StringsKt.startsWith(path, "/dagly/analytics/", false);
  }

  @Override
  public PurgeResult purge(Context context) {
    // The result of clearing the four Wear preference files, including the analytics inbox and
    // reminder fingerprints, becomes the PurgeResult.
    return new PurgeResult(
        PurgeStorage.clearPreferences(
            context,
            CollectionsKt.listOf(
                "dagly_wear_reminder_fingerprints",
                "dagly_wear_action_inbox",
                "dagly_wear_analytics_inbox",
                "dagly_wear_agenda"
            )
        ),
        0
    );
  }
}

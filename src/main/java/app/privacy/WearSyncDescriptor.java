package app.privacy;

import android.content.Context;

/**
 * Sync descriptor for the Wear data paths and the preference files they own.
 */
public final class WearSyncDescriptor implements SyncDescriptor {
  public static final WearSyncDescriptor INSTANCE = new WearSyncDescriptor();
  private static final String ID = "wear";

  private WearSyncDescriptor() {}

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean matchesPath(String path) {
    // Matches the reminder, action, ack, receipt and analytics paths by prefix.
    return Zg.r_2.P(path, "/dagly/reminders/", false, 2, null)
        || Zg.r_2.P(path, "/dagly/actions/", false, 2, null)
        || Zg.r_2.P(path, "/dagly/action-acks/", false, 2, null)
        || Zg.r_2.P(path, "/dagly/action-receipts/", false, 2, null)
        || Zg.r_2.P(path, "/dagly/analytics/", false, 2, null);
  }

  @Override
  public PurgeResult createStore(Context context) {
    // The result of clearing the five Wear preference files, including the analytics inbox and
    // reminder fingerprints, becomes the PurgeResult.
    return new PurgeResult(
        PrivacyPurgeKt.clearPreferences(
            context,
            rf.u_2.q(
                "dagly_wear_reminder_fingerprints",
                "dagly_wear_action_inbox",
                "dagly_wear_analytics_inbox",
                "dagly_wear_now_next",
                "dagly_wear_agenda"
            )
        ),
        0,
        2,
        null
    );
  }
}

package app.privacy;

import android.content.Context;

import org.json.JSONObject;

public final class WearSnapshotExporter {
  public static final WearSnapshotExporter INSTANCE = new WearSnapshotExporter();

  private WearSnapshotExporter() {}

  public JSONObject exportSnapshot(Context context) {
    // Builds a new PrivacyPurger on every call and returns its purgeUserData result as the
    // snapshot.
    return new PrivacyPurger()
        .purgeUserData(context);
  }
}

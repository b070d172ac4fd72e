package app.privacy;

import android.content.Context;

import org.json.JSONObject;

public final class UserDataPurge {
  public static final UserDataPurge INSTANCE = new UserDataPurge();

  private UserDataPurge() {}

  public JSONObject purgeUserData(Context context) {
    // Builds a new PrivacyPurger on every call and returns its purgeUserData result.
    return new PrivacyPurger()
        .purgeUserData(context);
  }
}

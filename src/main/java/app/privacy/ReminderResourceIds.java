/*
 * Holds the reminder icon's drawable resource id, assigned once at class load.
 */
package app.privacy;

public abstract class ReminderResourceIds {
  public static int reminderIconId;

  static {
    reminderIconId = R.drawable.dagly_update_logo;
  }
}

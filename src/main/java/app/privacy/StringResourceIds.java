/*
 * Holds twelve string resource ids, assigned once at class load. The first seven are named for
 * widget empty states and buttons, and the last five for two reminder notification channels and a
 * fallback title. The fields are public and not final, so other code reads them at run time.
 */
package app.privacy;

public abstract class StringResourceIds {
  public static int stringIdA;
  public static int stringIdB;
  public static int stringIdC;
  public static int stringIdD;
  public static int stringIdE;
  public static int stringIdF;
  public static int stringIdG;
  public static int stringIdH;
  public static int stringIdI;
  public static int stringIdJ;
  public static int stringIdK;
  public static int stringIdL;

  static {
    stringIdA = R.string.widget_next_event_empty;
    stringIdB = R.string.widget_agenda_today_empty;
    stringIdC = R.string.widget_agenda_week_empty;
    stringIdD = R.string.widget_day_button_description;
    stringIdE = R.string.widget_share_create_button;
    stringIdF = R.string.widget_copy_all_day_events;
    stringIdG = R.string.widget_create_event_button;
    stringIdH = R.string.reminder_channel_name;
    stringIdI = R.string.reminder_channel_description;
    stringIdJ = R.string.reminder_follow_up_channel_name;
    stringIdK = R.string.reminder_follow_up_channel_description;
    stringIdL = R.string.reminder_fallback_title;
  }
}

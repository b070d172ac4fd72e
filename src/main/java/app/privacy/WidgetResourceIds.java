/*
 * Holds eight view resource ids, assigned once when the class loads; the fields are public and not
 * final, so callers read them at run time.
 */
package app.privacy;

public abstract class WidgetResourceIds {
  public static int widgetIdA;
  public static int widgetIdB;
  public static int widgetIdC;
  public static int widgetIdD;
  public static int widgetIdE;
  public static int widgetIdF;
  public static int widgetIdG;
  public static int widgetIdH;

  static {
    widgetIdA = R.id.widget_id_a;
    widgetIdB = R.id.widget_id_b;
    widgetIdC = R.id.widget_id_c;
    widgetIdD = R.id.widget_id_d;
    widgetIdE = R.id.widget_id_e;
    widgetIdF = R.id.widget_id_f;
    widgetIdG = R.id.widget_id_g;
    widgetIdH = R.id.widget_id_h;
  }
}

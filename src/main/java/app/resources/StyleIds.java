/*
 * Keeps int values in non-final public static fields for other code to read by name; there are no
 * methods. Each value is the hex number after the underscore, all in the 0x7f14xxxx band, so names
 * and values correspond one to one. The list is made of two ascending runs rather than one.
 */
package app.resources;

public abstract class StyleIds {

    /**
     * Worked check: 0x7f140000 is 2132017152 and 0x4cf is 1231, giving 2132018383.
     */
    public static int style_7f1404cf = 2132018383;

    public static int style_7f1404d0 = 2132018384;

    public static int style_7f1404d3 = 2132018387;

    public static int style_7f1404d7 = 2132018391;

    public static int style_7f1404d8 = 2132018392;

    public static int style_7f1404f0 = 2132018416;

    public static int style_7f140511 = 2132018449;

    public static int style_7f140513 = 2132018451;

    public static int style_7f14051b = 2132018459;

    /**
     * Numeric order restarts here at the smallest value, 0x16e (366), so 2132017152 + 366 =
     * 2132017518; the nine fields above are the nine largest in the class.
     */
    public static int style_7f14016e = 2132017518;

    public static int style_7f1401be = 2132017598;

    public static int style_7f14022c = 2132017708;

    public static int style_7f140273 = 2132017779;

    public static int style_7f140279 = 2132017785;

    public static int style_7f1402ac = 2132017836;

    public static int style_7f1402b2 = 2132017842;

    public static int style_7f1402b8 = 2132017848;

    public static int style_7f1402c0 = 2132017856;

    public static int style_7f1402c2 = 2132017858;

    public static int style_7f1402c6 = 2132017862;

    public static int style_7f1402c8 = 2132017864;

    public static int style_7f1402ce = 2132017870;

    public static int style_7f1403cf = 2132018127;

    public static int style_7f1403d0 = 2132018128;

    public static int style_7f1403d1 = 2132018129;

    public static int style_7f1403d2 = 2132018130;

    public static int style_7f1403d8 = 2132018136;

    public static int style_7f1403d9 = 2132018137;

    public static int style_7f1403ea = 2132018154;

    public static int style_7f14044b = 2132018251;

    public static int style_7f140480 = 2132018304;

    public static int style_7f1404ae = 2132018350;

    public static int style_7f1404af = 2132018351;

    public static int style_7f1404b7 = 2132018359;

    public static int style_7f1404c5 = 2132018373;
}

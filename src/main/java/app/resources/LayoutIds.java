/*
 * Lists int values as non-final public static fields for other code to read by name, with no
 * methods. Each value is the hex number after the underscore, all in the 0x7f0dxxxx band. The
 * fields are declared in strictly ascending numeric order, so every value is distinct.
 */
package app.resources;

public abstract class LayoutIds {

    /**
     * Worked check: 0x7f0d0000 is 2131558400, plus 0x24 (36) gives 2131558436.
     */
    public static int layout_7f0d0024 = 2131558436;

    public static int layout_7f0d0025 = 2131558437;

    public static int layout_7f0d0030 = 2131558448;

    public static int layout_7f0d0031 = 2131558449;

    public static int layout_7f0d0032 = 2131558450;

    public static int layout_7f0d0046 = 2131558470;

    public static int layout_7f0d0047 = 2131558471;

    public static int layout_7f0d004e = 2131558478;

    public static int layout_7f0d004f = 2131558479;

    public static int layout_7f0d0050 = 2131558480;

    public static int layout_7f0d0052 = 2131558482;

    public static int layout_7f0d0053 = 2131558483;

    public static int layout_7f0d0054 = 2131558484;

    public static int layout_7f0d0055 = 2131558485;

    public static int layout_7f0d0065 = 2131558501;

    public static int layout_7f0d0066 = 2131558502;

    public static int layout_7f0d0067 = 2131558503;

    public static int layout_7f0d0069 = 2131558505;

    public static int layout_7f0d006b = 2131558507;

    public static int layout_7f0d006e = 2131558510;

    public static int layout_7f0d006f = 2131558511;

    public static int layout_7f0d0074 = 2131558516;

    public static int layout_7f0d0075 = 2131558517;

    /**
     * Largest value: 0x7b is 123, so 2131558400 + 123 = 2131558523.
     */
    public static int layout_7f0d007b = 2131558523;
}

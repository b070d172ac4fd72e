/*
 * Ten non-final int fields, declared in ascending order, each equal to the hex suffix of its name
 * in the 0x7f08xxxx band; for example 0x7f080000 is 2131230720 and adding 0x500 (1280) gives
 * 2131232000.
 */
package app.resources;

public abstract class DrawableIds {

    public static int drawable_7f080405 = 2131231749;

    public static int drawable_7f080486 = 2131231878;

    public static int drawable_7f080488 = 2131231880;

    public static int drawable_7f0804dc = 2131231964;

    public static int drawable_7f0804dd = 2131231965;

    public static int drawable_7f0804de = 2131231966;

    public static int drawable_7f0804e7 = 2131231975;

    public static int drawable_7f0804ea = 2131231978;

    public static int drawable_7f0804f0 = 2131231984;

    public static int drawable_7f080500 = 2131232000;
}

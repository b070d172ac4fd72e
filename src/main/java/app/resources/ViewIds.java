/*
 * Holds int values in non-final public static fields, read by name from other code, with no
 * methods or instances. Each value equals the hexadecimal number after the underscore, and all
 * share the high bits 0x7f0a, so distinct names give distinct values. Because the fields are not
 * final, reassigning one changes it for every later reader, and none can be a switch case label.
 */
package app.resources;

public abstract class ViewIds {

    /**
     * Worked check: 0x7f0a0000 is 2131361792 and 0x19a is 410, giving 2131362202; the values then
     * rise without a break in order through 0x7f0a01c9.
     */
    public static int view_7f0a019a = 2131362202;

    public static int view_7f0a019b = 2131362203;

    public static int view_7f0a019c = 2131362204;

    public static int view_7f0a01a4 = 2131362212;

    public static int view_7f0a01a6 = 2131362214;

    public static int view_7f0a01a7 = 2131362215;

    public static int view_7f0a01a8 = 2131362216;

    public static int view_7f0a01a9 = 2131362217;

    public static int view_7f0a01ab = 2131362219;

    public static int view_7f0a01ac = 2131362220;

    public static int view_7f0a01ad = 2131362221;

    public static int view_7f0a01ae = 2131362222;

    public static int view_7f0a01af = 2131362223;

    public static int view_7f0a01b2 = 2131362226;

    public static int view_7f0a01b9 = 2131362233;

    public static int view_7f0a01bb = 2131362235;

    public static int view_7f0a01bc = 2131362236;

    public static int view_7f0a01bf = 2131362239;

    public static int view_7f0a01c2 = 2131362242;

    public static int view_7f0a01c3 = 2131362243;

    public static int view_7f0a01c4 = 2131362244;

    public static int view_7f0a01c5 = 2131362245;

    public static int view_7f0a01c6 = 2131362246;

    public static int view_7f0a01c7 = 2131362247;

    public static int view_7f0a01c8 = 2131362248;

    public static int view_7f0a01c9 = 2131362249;

    /**
     * From here the fields alternate between a low run, 0x7f0a008f (2131361935, the smallest here)
     * up to 0x7f0a018d, and a high run, 0x7f0a01cb up to 0x7f0a02a4, the largest value in the
     * class.
     */
    public static int view_7f0a008f = 2131361935;

    public static int view_7f0a01cb = 2131362251;

    public static int view_7f0a009a = 2131361946;

    public static int view_7f0a0236 = 2131362358;

    public static int view_7f0a009c = 2131361948;

    public static int view_7f0a0241 = 2131362369;

    public static int view_7f0a00a7 = 2131361959;

    public static int view_7f0a0242 = 2131362370;

    public static int view_7f0a00aa = 2131361962;

    public static int view_7f0a027a = 2131362426;

    public static int view_7f0a00af = 2131361967;

    public static int view_7f0a027b = 2131362427;

    public static int view_7f0a00c9 = 2131361993;

    public static int view_7f0a027d = 2131362429;

    public static int view_7f0a00cb = 2131361995;

    public static int view_7f0a027e = 2131362430;

    public static int view_7f0a00cc = 2131361996;

    public static int view_7f0a027f = 2131362431;

    public static int view_7f0a0146 = 2131362118;

    public static int view_7f0a0280 = 2131362432;

    public static int view_7f0a0150 = 2131362128;

    public static int view_7f0a0281 = 2131362433;

    public static int view_7f0a0169 = 2131362153;

    public static int view_7f0a0282 = 2131362434;

    public static int view_7f0a018b = 2131362187;

    public static int view_7f0a028d = 2131362445;

    public static int view_7f0a018c = 2131362188;

    public static int view_7f0a029b = 2131362459;

    public static int view_7f0a018d = 2131362189;

    public static int view_7f0a02a4 = 2131362468;

    /**
     * The tail returns to a single ascending run, 0x18e to 0x197 and then 0x199 (2131362190 to
     * 2131362201), values just below the 0x19a that opens the class.
     */
    public static int view_7f0a018e = 2131362190;

    public static int view_7f0a018f = 2131362191;

    public static int view_7f0a0190 = 2131362192;

    public static int view_7f0a0191 = 2131362193;

    public static int view_7f0a0192 = 2131362194;

    public static int view_7f0a0193 = 2131362195;

    public static int view_7f0a0194 = 2131362196;

    public static int view_7f0a0195 = 2131362197;

    public static int view_7f0a0196 = 2131362198;

    public static int view_7f0a0197 = 2131362199;

    /**
     * Last field: 0x199 is 409, so 2131361792 + 409 = 2131362201.
     */
    public static int view_7f0a0199 = 2131362201;
}

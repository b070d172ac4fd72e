/*
 * Keeps a flat table of int values in public static fields for other code to read by name; there
 * are no methods and no call order to follow. Each field's value is the hexadecimal number written
 * after the underscore in its name, and every value shares the high bits 0x7f04, so distinct names
 * here always mean distinct values. The fields are not final, so each read returns whatever was
 * last assigned. They are also not constant expressions, which rules them out as switch case
 * labels or annotation values.
 */
package app.resources;

/**
 * Declared abstract so it cannot be created with new; its fields are static and need no instance.
 */
public abstract class AttrIds {

    /**
     * Worked check of the naming rule: 0x7f040000 is 2130968576 and 0x131 is 305, so the value is
     * 2130968576 + 305 = 2130968881.
     */
    public static int attr_7f040131 = 2130968881;

    /**
     * Declaration order is not numeric order: through most of the file a field from a lower band
     * such as 0x7f0401xx is followed by one from a higher band such as 0x7f0403xx, so code that
     * needs sorted values must sort them itself.
     */
    public static int attr_7f0403da = 2130969562;

    public static int attr_7f040132 = 2130968882;

    public static int attr_7f0403db = 2130969563;

    public static int attr_7f040133 = 2130968883;

    public static int attr_7f0403dc = 2130969564;

    public static int attr_7f040134 = 2130968884;

    public static int attr_7f0403e1 = 2130969569;

    public static int attr_7f040135 = 2130968885;

    public static int attr_7f0403e2 = 2130969570;

    public static int attr_7f040136 = 2130968886;

    public static int attr_7f0403e4 = 2130969572;

    public static int attr_7f040138 = 2130968888;

    public static int attr_7f0403e5 = 2130969573;

    public static int attr_7f04013a = 2130968890;

    public static int attr_7f0403e8 = 2130969576;

    public static int attr_7f04013b = 2130968891;

    public static int attr_7f0403f8 = 2130969592;

    public static int attr_7f04013c = 2130968892;

    public static int attr_7f040409 = 2130969609;

    public static int attr_7f04013e = 2130968894;

    public static int attr_7f04049a = 2130969754;

    public static int attr_7f040140 = 2130968896;

    public static int attr_7f0404a5 = 2130969765;

    public static int attr_7f040141 = 2130968897;

    public static int attr_7f0404d4 = 2130969812;

    public static int attr_7f040142 = 2130968898;

    public static int attr_7f0404f7 = 2130969847;

    public static int attr_7f040143 = 2130968899;

    public static int attr_7f0404f8 = 2130969848;

    public static int attr_7f040145 = 2130968901;

    public static int attr_7f0404fa = 2130969850;

    public static int attr_7f040146 = 2130968902;

    public static int attr_7f0404fb = 2130969851;

    public static int attr_7f040147 = 2130968903;

    public static int attr_7f0404fc = 2130969852;

    public static int attr_7f040148 = 2130968904;

    public static int attr_7f0404fd = 2130969853;

    public static int attr_7f040149 = 2130968905;

    public static int attr_7f040565 = 2130969957;

    public static int attr_7f04014a = 2130968906;

    public static int attr_7f040587 = 2130969991;

    public static int attr_7f04014b = 2130968907;

    /**
     * Largest value in the class: 0x611 is 1553, giving 2130968576 + 1553 = 2130970129, still
     * below 2^31 - 1, so no value here turns negative as an int.
     */
    public static int attr_7f040611 = 2130970129;

    /**
     * These four run in a row (0x14c, 0x14d, 0x14e, 0x150), breaking the alternating pattern until
     * the next field.
     */
    public static int attr_7f04014c = 2130968908;

    public static int attr_7f04014d = 2130968909;

    public static int attr_7f04014e = 2130968910;

    public static int attr_7f040150 = 2130968912;

    /**
     * Smallest value in the class: 0x41 is 65, so 2130968576 + 65 = 2130968641; from here the
     * fields alternate between a low run, 0x7f040041 up to 0x7f040130, and a high run, 0x7f040151
     * up to 0x7f0403d8.
     */
    public static int attr_7f040041 = 2130968641;

    public static int attr_7f040151 = 2130968913;

    public static int attr_7f04006b = 2130968683;

    public static int attr_7f040152 = 2130968914;

    public static int attr_7f040091 = 2130968721;

    public static int attr_7f040153 = 2130968915;

    public static int attr_7f040092 = 2130968722;

    public static int attr_7f04018a = 2130968970;

    public static int attr_7f040093 = 2130968723;

    public static int attr_7f040202 = 2130969090;

    public static int attr_7f040094 = 2130968724;

    public static int attr_7f040203 = 2130969091;

    public static int attr_7f0400eb = 2130968811;

    public static int attr_7f040204 = 2130969092;

    public static int attr_7f04010e = 2130968846;

    public static int attr_7f040209 = 2130969097;

    public static int attr_7f04010f = 2130968847;

    public static int attr_7f0402e0 = 2130969312;

    public static int attr_7f040110 = 2130968848;

    public static int attr_7f0402e1 = 2130969313;

    public static int attr_7f040111 = 2130968849;

    public static int attr_7f0402f1 = 2130969329;

    public static int attr_7f04011e = 2130968862;

    public static int attr_7f040382 = 2130969474;

    public static int attr_7f04011f = 2130968863;

    public static int attr_7f040383 = 2130969475;

    public static int attr_7f040123 = 2130968867;

    public static int attr_7f040387 = 2130969479;

    public static int attr_7f040124 = 2130968868;

    public static int attr_7f040391 = 2130969489;

    public static int attr_7f040125 = 2130968869;

    public static int attr_7f040392 = 2130969490;

    public static int attr_7f040126 = 2130968870;

    public static int attr_7f040399 = 2130969497;

    public static int attr_7f040127 = 2130968871;

    public static int attr_7f04039c = 2130969500;

    public static int attr_7f040128 = 2130968872;

    public static int attr_7f0403a6 = 2130969510;

    public static int attr_7f04012a = 2130968874;

    public static int attr_7f0403ad = 2130969517;

    public static int attr_7f04012b = 2130968875;

    public static int attr_7f0403ae = 2130969518;

    public static int attr_7f04012c = 2130968876;

    public static int attr_7f0403af = 2130969519;

    public static int attr_7f04012d = 2130968877;

    public static int attr_7f0403c4 = 2130969540;

    public static int attr_7f04012e = 2130968878;

    public static int attr_7f0403d2 = 2130969554;

    public static int attr_7f04012f = 2130968879;

    public static int attr_7f0403d6 = 2130969558;

    public static int attr_7f040130 = 2130968880;

    /**
     * Last field: 0x3d8 is 984, so 2130968576 + 984 = 2130969560; it is paired with 0x7f040130 on
     * the field just above.
     */
    public static int attr_7f0403d8 = 2130969560;
}

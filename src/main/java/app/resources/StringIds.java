/*
 * Stores int values in non-final public static fields that other code reads by name; there are no
 * methods. Each value equals the hexadecimal number after the underscore, and all share the high
 * bits 0x7f13, so no two fields here collide. Since the fields are not final, any assignment is
 * seen by every later read, and they cannot be used where a constant expression is required.
 */
package app.resources;

public abstract class StringIds {

    /**
     * Worked check: 0x7f130000 is 2131951616 and 0x178 is 376, giving 2131951992.
     */
    public static int string_7f130178 = 2131951992;

    public static int string_7f13017c = 2131951996;

    public static int string_7f13017d = 2131951997;

    public static int string_7f130180 = 2131952000;

    public static int string_7f130181 = 2131952001;

    public static int string_7f130182 = 2131952002;

    public static int string_7f130183 = 2131952003;

    public static int string_7f130184 = 2131952004;

    public static int string_7f130185 = 2131952005;

    public static int string_7f130186 = 2131952006;

    public static int string_7f130187 = 2131952007;

    public static int string_7f130189 = 2131952009;

    public static int string_7f13018a = 2131952010;

    public static int string_7f13018b = 2131952011;

    public static int string_7f130192 = 2131952018;

    /**
     * 0x196 through 0x19f are ten consecutive values, 2131952022 to 2131952031.
     */
    public static int string_7f130196 = 2131952022;

    public static int string_7f130197 = 2131952023;

    public static int string_7f130198 = 2131952024;

    public static int string_7f130199 = 2131952025;

    public static int string_7f13019a = 2131952026;

    public static int string_7f13019b = 2131952027;

    public static int string_7f13019c = 2131952028;

    public static int string_7f13019d = 2131952029;

    public static int string_7f13019e = 2131952030;

    public static int string_7f13019f = 2131952031;

    public static int string_7f1301ae = 2131952046;

    /**
     * Order breaks here: 0x7f130024 (2131951652, the smallest value in the class) sits between
     * 0x7f1301ae and 0x7f1301c3, the largest; after 0x7f1301c3 the fields climb again from
     * 0x7f130025 to 0x7f130177.
     */
    public static int string_7f130024 = 2131951652;

    public static int string_7f1301c3 = 2131952067;

    public static int string_7f130025 = 2131951653;

    public static int string_7f130026 = 2131951654;

    public static int string_7f130054 = 2131951700;

    public static int string_7f130055 = 2131951701;

    public static int string_7f130056 = 2131951702;

    public static int string_7f130057 = 2131951703;

    public static int string_7f130083 = 2131951747;

    public static int string_7f1300cc = 2131951820;

    public static int string_7f1300ef = 2131951855;

    public static int string_7f1300f1 = 2131951857;

    public static int string_7f13014b = 2131951947;

    public static int string_7f13014c = 2131951948;

    public static int string_7f13014d = 2131951949;

    public static int string_7f13014e = 2131951950;

    public static int string_7f13014f = 2131951951;

    public static int string_7f130159 = 2131951961;

    public static int string_7f13015a = 2131951962;

    public static int string_7f13015b = 2131951963;

    public static int string_7f13015e = 2131951966;

    public static int string_7f130168 = 2131951976;

    public static int string_7f130173 = 2131951987;

    public static int string_7f130174 = 2131951988;

    public static int string_7f130175 = 2131951989;

    public static int string_7f130176 = 2131951990;

    /**
     * Last field: 0x177 is 375, so 2131951616 + 375 = 2131951991, exactly one below the first
     * field's value.
     */
    public static int string_7f130177 = 2131951991;
}

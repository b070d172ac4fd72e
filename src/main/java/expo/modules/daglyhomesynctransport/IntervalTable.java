/*
 * Returns an interval for type 0x85 at levels 1 to 3, and null for any other type or level.
 */
package expo.modules.daglyhomesynctransport;

public final class IntervalTable {

    public static final IntervalTable instance = new IntervalTable();

    private IntervalTable() {
    }

    public final Long intervalFor(final int type, final int level) {
        if (type != 0x85) {
            return null;
        }
        if (1 <= level && level < 4) {
            // The interval doubles per level: 250, 500, then 1000.
            return 250L << (level - 1);
        }
        return null;
    }
}

/*
 * Sorts JSON action objects oldest first by createdAtEpochMs.
 */
package app.privacy;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import org.json.JSONObject;

public final class CreatedAtComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // A missing or unparsable timestamp becomes Long.MAX_VALUE, placing that object last.
        return ComparisonsKt.compareValues(((JSONObject) a).optLong("createdAtEpochMs", Long.MAX_VALUE), ((JSONObject) b).optLong("createdAtEpochMs", Long.MAX_VALUE));
    }
}

/*
 * Holds one open bracket level for JsonStructureChecker: the character that must close it and, for
 * an object, the set of keys seen so far; for an array the set is null.
 */
package ble.session;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class JsonScope {
    private final char closing;
    private final Set<String> keys;

    public JsonScope(final char closing, final Set<String> keys) {
        this.closing = closing;
        this.keys = keys;
    }

    public final char getClosing() {
        return this.closing;
    }

    public final Set<String> getKeys() {
        return this.keys;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JsonScope)) {
            return false;
        }
        final JsonScope jsonScope = (JsonScope)o;
        if (this.closing != jsonScope.closing) {
            return false;
        }
        if (!Intrinsics.areEqual(this.keys, jsonScope.keys)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Equality and hash follow the set's current contents, so they change as keys are added; a
        // null set counts as 0, which gives 31 * closing for an array scope.
        int hashCode = Character.hashCode(this.closing);
        final Set<String> keys = this.keys;
        int hashCode2;
        if (keys == null) {
            hashCode2 = 0;
        }
        else {
            hashCode2 = keys.hashCode();
        }
        return hashCode * 31 + hashCode2;
    }

    @Override
    public String toString() {
        return "Scope(closing=" + this.closing + ", keys=" + this.keys + ')';
    }
}

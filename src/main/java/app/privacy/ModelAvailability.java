/*
 * Immutable pair of a model path and an unavailability reason, either of which may be null;
 * equality and hashing use both fields with null-safe comparison.
 */
package app.privacy;

import java.util.Objects;

/** A local model's path, or the reason it is unavailable. */
public final class ModelAvailability {
    private final String path;
    private final String unavailableReason;

    public ModelAvailability(String path, String unavailableReason) {
        this.path = path;
        this.unavailableReason = unavailableReason;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getUnavailableReason() {
        return this.unavailableReason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ModelAvailability)) return false;
        ModelAvailability that = (ModelAvailability) other;
        if (!Objects.equals(this.path, that.path)) return false;
        if (!Objects.equals(this.unavailableReason, that.unavailableReason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int p = this.path == null ? 0 : this.path.hashCode();
        int r = this.unavailableReason == null ? 0 : this.unavailableReason.hashCode();
        // Null fields hash as 0, so two nulls give 0 and a path with a null reason gives
        // path.hashCode() * 31.
        return p * 31 + r;
    }

    @Override
    public String toString() {
        return "DaglyWhisperModelAvailability(path=" + this.path + ", unavailableReason=" + this.unavailableReason + ")";
    }
}

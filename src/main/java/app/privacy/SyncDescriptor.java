package app.privacy;

import android.content.Context;

/**
 * Ties a local storage scope to the data paths that belong to it.
 */
public interface SyncDescriptor {
  /** Stable descriptor id. */
  String getId();

  /** Whether a data path belongs to this descriptor. */
  boolean matchesPath(String path);

  /** Builds the purge result for this descriptor's local store. */
  PurgeResult createStore(Context context);

  /**
   * Helper for descriptors that own no data paths. It ignores both arguments and always returns
   * false.
   */
  abstract class SyncDescriptorDefaults {
    /** Default: no path matches. */
    public static boolean neverMatches(SyncDescriptor descriptor, String path) {
      return false;
    }
  }
}

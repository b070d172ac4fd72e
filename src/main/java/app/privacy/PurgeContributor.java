package app.privacy;

import android.content.Context;

/**
 * Ties a local storage scope to the data paths that belong to it.
 */
public interface PurgeContributor {
  /** Stable contributor id. */
  String getId();

  /** Whether a data path belongs to this contributor. */
  boolean matchesPath(String path);

  /** Clears this contributor's local stores and counts what was removed. */
  PurgeResult purge(Context context);

  /**
   * Helper for contributors that own no data paths. It ignores both arguments and always returns
   * false.
   */
  abstract class Defaults {
    /** Default: no path matches. */
    public static boolean neverMatches(PurgeContributor contributor, String path) {
      return false;
    }
  }
}

/*
 * Clears named preference files and deletes files during a privacy purge, then reads each back and
 * throws IllegalStateException if anything remains. Both methods drop duplicate inputs first and
 * return counts: preference files cleared, or file-system entries deleted.
 */
package app.privacy;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class PurgeStorage {
  public static final int clearPreferences(Context context, List names) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(names, "names");
    // Duplicates are removed so each file is cleared and counted once; a name listed twice counts
    // as 1.
    List distinctNames = CollectionsKt.distinct(names);
    for (String name : (Iterable<String>) distinctNames) {
      SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      // commit writes synchronously and reports success, so the readback below sees the cleared
      // state.
      if (!preferences.edit().clear().commit()) {
        String message = "Privacy purge could not clear " + name;
        throw new IllegalStateException(message.toString());
      }
      if (!preferences.getAll().isEmpty()) {
        String message = "Privacy purge readback failed for " + name;
        throw new IllegalStateException(message.toString());
      }
    }
    return distinctNames.size();
  }

  public static final int deleteFiles(List targets) {
    Intrinsics.checkNotNullParameter(targets, "targets");
    HashSet seenPaths = new HashSet();
    ArrayList distinctTargets = new ArrayList();
    for (Object element : (Iterable<Object>) targets) {
      // Paths are compared in absolute form, so two File objects for the same location are handled
      // once.
      if (seenPaths.add(((File) element).getAbsolutePath())) {
        distinctTargets.add(element);
      }
    }
    int deleted = 0;
    for (File target : (Iterable<File>) distinctTargets) {
      // A target that does not exist adds nothing and still passes the readback. An existing
      // directory holding two files adds 3: the directory and both files.
      if (target.exists()) {
        // Counts every entry under the target before deleting it recursively.
        deleted += SequencesKt.count(FilesKt.walkTopDown(target));
        if (!FilesKt.deleteRecursively(target)) {
          String message = "Privacy purge could not delete " + target.getName();
          throw new IllegalStateException(message.toString());
        }
      }
      if (target.exists()) {
        String message = "Privacy purge file readback failed for " + target.getName();
        throw new IllegalStateException(message.toString());
      }
    }
    return deleted;
  }
}

package example

import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * The host's part: Robolectric's Os.rename leaves the file in place and its Os.open refuses
 * directories, which the code opens to fsync them. Here rename moves the file, and a directory
 * opens to a descriptor that fsync and close accept.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RenameShadow : ShadowLinux() {
  @Implementation
  fun rename(oldPath: String, newPath: String) {
    if (!File(oldPath).renameTo(File(newPath))) throw ErrnoException("rename", OsConstants.ENOENT)
  }

  @Implementation
  override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
    if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}

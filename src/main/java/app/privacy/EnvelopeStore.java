package app.privacy;

import java.util.List;

/**
 * Storage for loaded entries, a raw byte blob and a digest string.
 */
public interface EnvelopeStore {
  List<String> loadEntries();

  void saveBlob(byte[] data);

  void saveDigest(String value);
}

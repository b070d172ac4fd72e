package app.privacy;

import java.util.List;

/**
 * The Wear data layer as the privacy purge uses it: the paths of its data items, the purge
 * tombstone, and deletion by path.
 */
public interface WearDataLayer {
  List<String> listPaths();

  void publishTombstone(byte[] tombstone);

  void deletePath(String path);
}

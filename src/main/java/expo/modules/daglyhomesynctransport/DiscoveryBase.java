/*
 * Declares an empty abstract base class that adds no members.
 */
package expo.modules.daglyhomesynctransport;

public abstract class DiscoveryBase {
}

/*
 * Declares an empty abstract base class with no members or behavior.
 */
package expo.modules.daglyhomesynctransport;

public abstract class ChannelBase {
}

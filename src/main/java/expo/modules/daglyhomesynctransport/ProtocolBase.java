/*
 * Declares an empty abstract base class without members.
 */
package expo.modules.daglyhomesynctransport;

public abstract class ProtocolBase {
}

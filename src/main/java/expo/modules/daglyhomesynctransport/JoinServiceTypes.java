/*
 * Tests a service-type string against exactly three fixed spellings of one join type; null and any
 * other spelling give false.
 */
package expo.modules.daglyhomesynctransport;

public abstract class JoinServiceTypes {

    public static final boolean isJoinServiceType(final String serviceType) {
        if ("_dagly-join-c25._tcp".equals(serviceType)) {
            return true;
        }
        if ("_dagly-join-c25._tcp.".equals(serviceType)) {
            return true;
        }
        return "._dagly-join-c25._tcp".equals(serviceType);
    }
}

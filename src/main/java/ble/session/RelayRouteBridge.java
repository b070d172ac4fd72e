/*
 * Serves as a JSON bridge for relay-route envelope requests. inspectCapabilities reports a fixed
 * feature list, and it includes the live self-test result. The materialize and open entry points
 * first parse their request through RouteEnvelopeCodec. They then always reply with an ok=false
 * failure object that echoes the request's identifier and route. Checked exceptions from org.json
 * are rethrown unchecked through sneakyThrow.
 */
package ble.session;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayRouteBridge {
    public static final RelayRouteBridge instance = new RelayRouteBridge();

    private RelayRouteBridge() {
    }

    /**
     * The failure reply puts the identifier under a caller-chosen key, either requestId or
     * envelopeDigestHex. It also carries fixed error and message keys.
     */
    private final String buildFailureJson(String method, String idKey, String idValue, RouteEnvelopeCodec.Route route) {
        try {
            return new JSONObject().put("version", 1).put("ok", false).put("method", method).put(idKey, idValue).put("route", route.toJson()).put("errorCode", "protocol_prerequisite_unavailable").put("safeMessageKey", "home_sync_relay_route_envelope_unavailable").toString();
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw here only satisfies the compiler's need for a
            // result.
            throw sneakyThrow(thrown);
        }
    }

    public final String inspectCapabilities() {
        try {
            // primitiveSelfTestImplemented is the cached self-test result, so the first call here
            // runs that test.
            return new JSONObject().put("version", 1).put("ok", true).put("method", "inspectCapabilitiesAsync").put("platform", "android").put("outerEnvelopeProfile", "DHS-001-RELAY-ROUTE-ENVELOPE-1").put("hashLabels", new JSONArray(RouteEnvelopeCodec.INSTANCE.getPartNames())).put("outerIngressCommitmentParsingImplemented", true).put("destinationEnvelopeVerificationImplemented", false).put("primitiveSelfTestImplemented", PrimitiveSelfTest.instance.isSelfTestPassed()).put("relayInnerPayloadParsingImplemented", false).put("repositoryRecipientSelectionImplemented", false).put("repositoryForwarderSelectionImplemented", false).put("durableReplayImplemented", false).put("productionReady", false).put("qualificationGate", "DHS_RELAY_ROUTE_ENVELOPE_NATIVE_QUALIFIED").toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String materializeOutboundJson(String requestJson) {
        // The request is parsed before replying, and that parse supplies the requestId and route
        // echoed in the failure object.
        RouteEnvelopeCodec.MaterializeRequest materializeRequest = RouteEnvelopeCodec.INSTANCE.parseMaterializeRequest(requestJson);
        return buildFailureJson("materializeDurableOutboundAsync", "requestId", materializeRequest.getRequestId(), materializeRequest.getRoute());
    }

    public final String openInboundJson(String requestJson) {
        RouteEnvelopeCodec.OpenRequest openRequest = RouteEnvelopeCodec.INSTANCE.parseOpenRequest(requestJson);
        return buildFailureJson("openInboundAsync", "envelopeDigestHex", openRequest.getEnvelopeDigestHex(), openRequest.getRoute());
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at runtime, so the original Throwable
        // is thrown unchanged without being declared.
        throw (T) thrown;
    }
}

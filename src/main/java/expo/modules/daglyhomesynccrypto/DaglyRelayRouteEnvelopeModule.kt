/*
 * Registers a JavaScript-callable module named DaglyRelayRouteEnvelope with three async functions,
 * each delegating to the shared RelayRouteBridge instance; the outbound and inbound calls pass
 * their single JSON argument string through unchanged.
 */
package expo.modules.daglyhomesynccrypto

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import ble.session.RelayRouteBridge

class DaglyRelayRouteEnvelopeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DaglyRelayRouteEnvelope")

    AsyncFunction("inspectCapabilitiesAsync") {
      RelayRouteBridge.instance.inspectCapabilities()
    }
    AsyncFunction("materializeDurableOutboundAsync") { argumentsJson: String ->
      RelayRouteBridge.instance.materializeOutboundJson(argumentsJson)
    }
    AsyncFunction("openInboundAsync") { argumentsJson: String ->
      RelayRouteBridge.instance.openInboundJson(argumentsJson)
    }
  }
}

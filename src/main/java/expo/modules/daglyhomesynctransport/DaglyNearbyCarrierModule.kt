package expo.modules.daglyhomesynctransport

import android.net.nsd.NsdServiceInfo
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentLinkedQueue

class DaglyNearbyCarrierModule : Module() {
  private val c25 = HomeJoinC25Bridge({ appContext.reactContext })
  private val beacon = OfflineJoinBeacon { appContext.reactContext }
  // Services NsdResolveListener resolved, with the name and candidate key it was made for.
  private val resolvedCandidates = ConcurrentLinkedQueue<Triple<String, String, NsdServiceInfo>>()

  override fun definition() = ModuleDefinition {
    Name("DaglyNearbyCarrier")

    OnCreate(TlsQualifierRegistration())

    OnDestroy {
      c25.shutdown()
      beacon.stop()
    }

    AsyncFunction("prepareOfflineHomeJoinC25WifiListenerAsync") { json: String -> c25.handleRequest("prepareOfflineHomeJoinC25WifiListenerAsync", json) }
    AsyncFunction("establishOfflineHomeJoinC25WifiSessionAsync") { json: String -> c25.handleRequest("establishOfflineHomeJoinC25WifiSessionAsync", json) }
    AsyncFunction("exchangeOfflineHomeJoinC25WifiAsync") { json: String -> c25.handleRequest("exchangeOfflineHomeJoinC25WifiAsync", json) }
    AsyncFunction("acceptOfflineHomeJoinC25WifiRequestAsync") { json: String -> c25.handleRequest("acceptOfflineHomeJoinC25WifiRequestAsync", json) }
    AsyncFunction("respondOfflineHomeJoinC25WifiRequestAsync") { json: String -> c25.handleRequest("respondOfflineHomeJoinC25WifiRequestAsync", json) }
    AsyncFunction("closeOfflineHomeJoinC25WifiSessionAsync") { json: String -> c25.handleRequest("closeOfflineHomeJoinC25WifiSessionAsync", json) }

    AsyncFunction("advertiseOfflineJoinBeaconAsync") { offerBase64Url: String, ttlMillis: Double -> beacon.advertise(offerBase64Url, ttlMillis) }
    AsyncFunction("discoverOfflineJoinBeaconAsync") { beacon.discover() }
    AsyncFunction("stopOfflineJoinBeaconAsync") { beacon.stop() }
  }

  internal fun enqueueResolvedCandidate(serviceName: String, candidateKey: String, resolved: NsdServiceInfo) {
    resolvedCandidates.add(Triple(serviceName, candidateKey, resolved))
  }
}

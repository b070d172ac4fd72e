/*
 * Implements the deprecated NsdManager.ResolveListener, passing each resolved service to the
 * module's enqueueResolvedCandidate together with the service name and candidate key it was built
 * with.
 */
package expo.modules.daglyhomesynctransport

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

@Suppress("DEPRECATION")
internal class NsdResolveListener(
  private val module: DaglyNearbyCarrierModule,
  private val serviceName: String,
  private val candidateKey: String,
) : NsdManager.ResolveListener {
  override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
    // Resolve failures are ignored.
  }

  override fun onServiceResolved(resolved: NsdServiceInfo) {
    module.enqueueResolvedCandidate(serviceName, candidateKey, resolved)
  }
}

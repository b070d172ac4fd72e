package expo.modules.daglyhomesynctransport

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.Closeable
import java.net.InetAddress
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/**
 * The host's part: the local network's mDNS. Robolectric's ShadowNsdManager keeps what the app
 * registers, browses for and resolves; this hands each registered service to the discovery and
 * resolve listeners of its type, resolved to the loopback address.
 */
class NearbyLan : Closeable {
  private val nsd = Shadow.extract<ShadowNsdManager>(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
  private val delivered = HashSet<Pair<Any, NsdServiceInfo>>()
  @Volatile private var open = true
  private val worker = thread(isDaemon = true, name = "nearby-lan") {
    while (open) {
      runCatching { deliver() }
      Thread.sleep(20)
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun services(): List<NsdServiceInfo> =
    (ShadowNsdManager::class.java.getDeclaredField("registeredListeners").apply { isAccessible = true }.get(null) as Map<*, NsdServiceInfo>).values.toList()

  private fun deliver() {
    for (service in services()) {
      service.host = InetAddress.getLoopbackAddress()
      nsd.getDiscoveryListeners(service.serviceType).orEmpty().filter { delivered.add(it to service) }.forEach { it.onServiceFound(service) }
      nsd.getResolveListeners(service).orEmpty().filter { delivered.add(it to service) }.forEach { it.onServiceResolved(service) }
    }
  }

  override fun close() {
    open = false
    worker.join()
  }
}

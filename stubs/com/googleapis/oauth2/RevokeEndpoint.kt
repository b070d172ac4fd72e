// Stand-in for Google's OAuth 2.0 token revocation endpoint (POST https://oauth2.googleapis.com/revoke
// with the form field `token`), served on this machine's loopback interface: a token that the
// authorization stand-in issued is revoked with its grant (200); any other token gets 400.
package com.googleapis.oauth2

import com.google.android.gms.auth.api.identity.Grants
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class RevokeEndpoint : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/revoke") { exchange ->
      val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').map { it.split('=', limit = 2) }
      val token = form.firstOrNull { it[0] == "token" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
      exchange.sendResponseHeaders(if (exchange.requestMethod == "POST" && token != null && Grants.revoke(token)) 200 else 400, -1)
      exchange.close()
    }
    start()
  }

  /** The URL that takes the place of https://oauth2.googleapis.com/revoke. */
  val url = "http://${server.address.address.hostAddress}:${server.address.port}/revoke"

  override fun close() = server.stop(0)
}

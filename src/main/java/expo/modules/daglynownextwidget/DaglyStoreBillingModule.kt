/*
 * Connects a JavaScript module named DaglyStoreBilling to Google Play Billing subscriptions, with
 * async functions to load offers, buy, restore and acknowledge. Every async call first goes
 * through connect. It reuses a ready BillingClient or builds a new one, then suspends until setup
 * finishes. Small listener classes turn the library callbacks back into resumed coroutines. A
 * purchase works differently: after the flow is launched, its coroutine waits in
 * pendingContinuation until the shared purchaseListener or OnDestroy resumes it. Only the two
 * product ids in the companion set are ever queried or reported.
 */
package expo.modules.daglynownextwidget

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

class DaglyStoreBillingModule : Module() {
  /**
   * Set by connect and cleared on destroy; when this client is not ready, the next connect builds
   * a fresh one in its place.
   */
  private var billingClient: BillingClient? = null

  // Waits for the purchase listener while a billing flow is running.
  private var pendingContinuation: Continuation<Map<String, String?>>? = null

  /**
   * Set on every client that connect builds. An update that arrives while no purchase is waiting
   * is dropped.
   */
  private val purchaseListener =
    PurchasesUpdatedListener { result: BillingResult, purchases: List<Purchase>? ->
      val continuation = pendingContinuation ?: return@PurchasesUpdatedListener
      // Cleared before resuming, so a later callback finds nothing to resume twice; resuming a
      // continuation twice throws.
      pendingContinuation = null
      continuation.resume(buildPurchaseResult(result, purchases))
    }

  override fun definition() = ModuleDefinition {
    Name("DaglyStoreBilling")

    // Returns true without checking whether Play Billing can connect.
    Function("isSupported") {
      true
    }

    AsyncFunction("loadOffersAsync") Coroutine { ->
      loadOffers()
    }

    AsyncFunction("purchaseAsync") Coroutine { productId: String ->
      purchase(productId)
    }

    AsyncFunction("restoreAsync") Coroutine { ->
      restore()
    }

    AsyncFunction("acknowledgeAsync") Coroutine { token: String ->
      acknowledge(token)
    }

    // Settles any waiting purchase promise with store_unavailable before the client is closed;
    // otherwise the suspended purchase coroutine would never resume.
    OnDestroy {
      val continuation = pendingContinuation
      if (continuation != null) {
        continuation.resume(buildErrorMap("store_unavailable"))
      }
      pendingContinuation = null
      billingClient?.endConnection()
      billingClient = null
    }
  }

  /**
   * Returns an empty list if connect fails. Results are sorted by productId, and products with no
   * price are skipped, so "no.dagly.privat.arlig" comes before "no.dagly.privat.manedlig".
   */
  private suspend fun loadOffers(): List<Map<String, String>> {
    val client = connect() ?: return emptyList()
    val productDetails = queryProductDetails(client).sortedWith(
      Comparator { left: ProductDetails, right: ProductDetails ->
        compareValues(left.productId, right.productId)
      }
    )

    return productDetails.mapNotNull { details ->
      val price = extractLocalizedPrice(details) ?: return@mapNotNull null
      mapOf(
        "productId" to details.productId,
        "localizedPrice" to price
      )
    }
  }

  /**
   * Checks run in this order: unknown id, no activity, no connection, product not returned,
   * product without an offer token, and a purchase already waiting. Each failure returns an error
   * map rather than throwing.
   */
  private suspend fun purchase(productId: String): Map<String, String?> {
    if (!subscriptionProductIds.contains(productId)) {
      return buildErrorMap("product_unavailable")
    }

    val activity = appContext.currentActivity ?: return buildErrorMap("store_unavailable")
    val client = connect() ?: return buildErrorMap("store_unavailable")
    val details = queryProductDetails(client).firstOrNull { it.productId == productId }
      ?: return buildErrorMap("product_unavailable")
    // Uses the first subscription offer, the same offer whose price loadOffers shows.
    val offerToken = details.subscriptionOfferDetails
      ?.firstOrNull()
      ?.offerToken
      ?: return buildErrorMap("product_unavailable")

    // Refuses a second concurrent purchase, because it would overwrite the first continuation and
    // leave that caller suspended forever.
    if (pendingContinuation != null) {
      return buildErrorMap("store_unavailable")
    }

    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(details)
      .setOfferToken(offerToken)
      .build()
    val flowParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(listOf(productParams))
      .build()

    // The continuation is stored before launching so the listener can find it. If the launch
    // itself fails, it is resumed at once with the mapped reason. suspendCoroutine is not
    // cancellable, so the caller waits until the listener or OnDestroy resumes it.
    return suspendCoroutine { continuation ->
      pendingContinuation = continuation
      val launchResult = client.launchBillingFlow(activity, flowParams)
      if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
        pendingContinuation = null
        continuation.resume(buildErrorMap(mapResponseCode(launchResult.responseCode)))
      }
    }
  }

  /**
   * Only PURCHASED subscriptions are kept. A purchase holding both known products yields two
   * entries with the same receipt. These entries have no "ok" key.
   */
  private suspend fun restore(): List<Map<String, String?>> {
    val client = connect() ?: return emptyList()
    val params = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
      .build()
    val purchases = suspendCancellableCoroutine<List<Purchase>> { continuation ->
      client.queryPurchasesAsync(params, PurchasesQueryListener(continuation))
    }

    return purchases
      .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
      .flatMap { purchase -> buildPurchaseMaps(purchase) }
  }

  /**
   * Returns false when connect fails or the acknowledge response code is anything but OK.
   */
  private suspend fun acknowledge(token: String): Boolean {
    val client = connect() ?: return false
    val params = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(token)
      .build()
    val billingResult = suspendCancellableCoroutine<BillingResult> { continuation ->
      client.acknowledgePurchase(params, BillingResultListener(continuation))
    }
    return billingResult.responseCode == BillingClient.BillingResponseCode.OK
  }

  private suspend fun connect(): BillingClient? {
    val existingClient = billingClient
    if (existingClient != null && existingClient.isReady) {
      return existingClient
    }

    val context = appContext.reactContext ?: return null
    val client = BillingClient.newBuilder(context)
      .setListener(purchaseListener)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .build()
      )
      .build()
    // Stored before connecting, so OnDestroy can end a client that is still starting.
    billingClient = client

    val connected = suspendCancellableCoroutine<Boolean> { continuation ->
      client.startConnection(
        ConnectionListener(continuation)
      )
    }

    // If setup fails, null is returned but the client stays stored; it is not ready, so the next
    // call builds a new one.
    return if (connected) client else null
  }

  private suspend fun queryProductDetails(client: BillingClient): List<ProductDetails> {
    val products = subscriptionProductIds.sorted().map { productId ->
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(productId)
        .setProductType(BillingClient.ProductType.SUBS)
        .build()
    }
    val params = QueryProductDetailsParams.newBuilder()
      .setProductList(products)
      .build()

    return suspendCancellableCoroutine { continuation ->
      client.queryProductDetailsAsync(params, ProductQueryListener(continuation))
    }
  }

  /**
   * A non-OK code maps straight to a reason. Otherwise the first PURCHASED entry with a known
   * product gives success. With no purchased entry, an empty or null list gives store_unavailable,
   * and any PENDING entry gives payment_declined. Example: OK with one PENDING purchase returns
   * ok=false, reason=payment_declined.
   */
  private fun buildPurchaseResult(result: BillingResult, purchases: List<Purchase>?): Map<String, String?> {
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      return buildErrorMap(mapResponseCode(result.responseCode))
    }

    val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
    if (purchase != null) {
      // A purchased item that holds neither known id is reported as product_unavailable.
      val productId = purchase.products.firstOrNull { subscriptionProductIds.contains(it) }
        ?: return buildErrorMap("product_unavailable")
      return mapOf(
        "ok" to "true",
        "provider" to "play",
        "receipt" to purchase.purchaseToken,
        "productIdHint" to productId
      )
    }

    return when {
      purchases.isNullOrEmpty() -> buildErrorMap("store_unavailable")
      purchases.any { it.purchaseState == Purchase.PurchaseState.PENDING } -> buildErrorMap("payment_declined")
      else -> buildErrorMap("store_unavailable")
    }
  }

  private fun buildPurchaseMaps(purchase: Purchase): List<Map<String, String?>> {
    return purchase.products
      .filter { subscriptionProductIds.contains(it) }
      .map { productId ->
        mapOf(
          "provider" to "play",
          "receipt" to purchase.purchaseToken,
          "productIdHint" to productId
        )
      }
  }

  /**
   * Error maps share the ok="false" and reason keys, so JavaScript can branch on ok for both
   * purchase outcomes and early failures.
   */
  private fun buildErrorMap(reason: String): Map<String, String?> {
    return mapOf(
      "ok" to "false",
      "reason" to reason
    )
  }

  // Price of the last pricing phase of the first offer.
  private fun extractLocalizedPrice(details: ProductDetails): String? {
    val pricingPhases = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
    // Returns null when there is no offer or no pricing phase, and loadOffers then drops the
    // product.
    return pricingPhases?.lastOrNull()?.formattedPrice
  }

  /**
   * Codes not listed here, such as SERVICE_DISCONNECTED or ERROR, fall through to
   * store_unavailable. For example, USER_CANCELED becomes "cancelled".
   */
  private fun mapResponseCode(responseCode: Int): String {
    return when (responseCode) {
      BillingClient.BillingResponseCode.USER_CANCELED -> "cancelled"
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "already_owned"
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "product_unavailable"
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "payment_declined"
      else -> "store_unavailable"
    }
  }

  /**
   * The finished flag lets only the first of setup-finished or disconnected resume the
   * continuation; a disconnect after setup would otherwise resume it a second time and throw.
   */
  private class ConnectionListener(
    private val continuation: kotlinx.coroutines.CancellableContinuation<Boolean>
  ) : BillingClientStateListener {
    private var finished = false

    override fun onBillingSetupFinished(result: BillingResult) {
      if (finished) {
        return
      }
      finished = true
      continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
    }

    override fun onBillingServiceDisconnected() {
      if (finished) {
        return
      }
      finished = true
      continuation.resume(false)
    }
  }

  private class ProductQueryListener(
    private val continuation: kotlinx.coroutines.CancellableContinuation<List<ProductDetails>>
  ) : ProductDetailsResponseListener {
    /**
     * On a non-OK response it resumes with an empty list, so loadOffers returns nothing and
     * purchase reports product_unavailable.
     */
    override fun onProductDetailsResponse(result: BillingResult, productDetails: MutableList<ProductDetails>) {
      continuation.resume(
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
          productDetails
        } else {
          emptyList()
        }
      )
    }
  }

  private class PurchasesQueryListener(
    private val continuation: kotlinx.coroutines.CancellableContinuation<List<Purchase>>
  ) : PurchasesResponseListener {
    /**
     * Resumes with the list as delivered; restore then filters it by purchase state.
     */
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
      continuation.resume(purchases)
    }
  }

  private class BillingResultListener(
    private val continuation: kotlinx.coroutines.CancellableContinuation<BillingResult>
  ) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
      continuation.resume(billingResult)
    }
  }

  companion object {
    /**
     * These ids decide which products are queried, which can be bought, and which products are
     * reported from purchases and restores.
     */
    private val subscriptionProductIds = setOf(
      "no.dagly.privat.manedlig",
      "no.dagly.privat.arlig"
    )
  }
}

/*
 * Tests the store billing module through host calls against two billing clients. One is the
 * default from BillingClient.factory, which offers and restores nothing; the other is PaidStore,
 * which sells whatever the flow asks for. The factory is saved when the test instance is built and
 * restored after each test, so a test that swaps it does not affect the next one. Offers, purchase
 * results and restores come back as lists and maps of strings, and failures are ok "false" plus a
 * reason.
 */
package expo.modules.daglynownextwidget

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreBillingTest {
  private val host = Host.start()
  private val storeFactory = BillingClient.factory

  @After
  fun stop() {
    BillingClient.factory = storeFactory
    host.destroy()
  }

  @Test
  fun unpaidStoreOffersAndRestoresNothing() {
    assertEquals(true, host.call("DaglyStoreBilling.isSupported").value)
    assertEquals(emptyList<Any>(), host.call("DaglyStoreBilling.loadOffersAsync").value)
    // Buying a product the store has no details for fails with product_unavailable.
    assertEquals(failure("product_unavailable"), host.call("DaglyStoreBilling.purchaseAsync", YEARLY).value)
    assertEquals(emptyList<Any>(), host.call("DaglyStoreBilling.restoreAsync").value)
    // Acknowledging resolves false here rather than rejecting.
    assertEquals(false, host.call("DaglyStoreBilling.acknowledgeAsync", "token").value)
  }

  @Test
  fun paidStorePurchasesRestoresAndAcknowledges() {
    // Later calls build their client through this constructor reference.
    BillingClient.factory = ::PaidStore
    assertEquals(
      listOf(mapOf("productId" to YEARLY, "localizedPrice" to "kr 490"), mapOf("productId" to MONTHLY, "localizedPrice" to "kr 49")),
      host.call("DaglyStoreBilling.loadOffersAsync").value,
    )
    // The store knows the product without a price, but it still cannot be bought.
    assertEquals(failure("product_unavailable"), host.call("DaglyStoreBilling.purchaseAsync", "no.dagly.other").value)
    // The first completed sale gets token-0, because bought already holds the pending entry and
    // its size minus one is 0.
    assertEquals(
      mapOf("ok" to "true", "provider" to "play", "receipt" to "token-0", "productIdHint" to MONTHLY),
      host.call("DaglyStoreBilling.purchaseAsync", MONTHLY).value,
    )
    // The pending purchase is left out.
    assertEquals(
      listOf(mapOf("provider" to "play", "receipt" to "token-0", "productIdHint" to MONTHLY)),
      host.call("DaglyStoreBilling.restoreAsync").value,
    )
    // token-0 is in bought, so the store answers OK; token-9 is not and gets ITEM_NOT_OWNED, which
    // resolves false.
    assertEquals(true, host.call("DaglyStoreBilling.acknowledgeAsync", "token-0").value)
    assertEquals(false, host.call("DaglyStoreBilling.acknowledgeAsync", "token-9").value)
  }

  private fun failure(reason: String) = mapOf("ok" to "false", "reason" to reason)

  /** A store with both plans on offer (and one without a price) that sells what the flow asks for. */
  private class PaidStore(builder: Builder) : BillingClient(builder) {
    // Starts with one pending yearly purchase, which restore must leave out.
    private val bought = mutableListOf(Purchase(listOf(YEARLY), "pending", Purchase.PurchaseState.PENDING))

    // Always answers OK with monthly, yearly and a product whose details pass null.
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
      listener.onProductDetailsResponse(ok, mutableListOf(plan(MONTHLY, "kr 49"), plan(YEARLY, "kr 490"), ProductDetails("no.dagly.other", null)))

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
      val product = params.productDetailsParamsList.single().productDetails.productId
      // The token uses the list size before the append: with one pending entry the first sale is
      // token-0 and the next is token-1.
      val purchase = Purchase(listOf(product), "token-${bought.size - 1}", Purchase.PurchaseState.PURCHASED).also { bought += it }
      // Reports the sale through the client's purchases listener before returning OK.
      purchasesUpdatedListener?.onPurchasesUpdated(ok, listOf(purchase))
      return ok
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
      listener.onQueryPurchasesResponse(ok, bought.toMutableList())

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
      listener.onAcknowledgePurchaseResponse(
        BillingResult(if (bought.any { it.purchaseToken == params.purchaseToken }) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED),
      )

    // A getter, so each use builds a new OK result.
    private val ok get() = BillingResult(BillingResponseCode.OK)

    // A subscription with one offer named after the product and a single pricing phase carrying
    // the price text.
    private fun plan(id: String, price: String) = ProductDetails(
      id,
      listOf(ProductDetails.SubscriptionOfferDetails("offer-$id", ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(price))))),
    )
  }

  private companion object {
    const val MONTHLY = "no.dagly.privat.manedlig"
    const val YEARLY = "no.dagly.privat.arlig"
  }
}

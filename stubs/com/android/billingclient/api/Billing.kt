// Stand-in for Play Billing (com.android.billingclient:billing 7.x): the members the app calls.
// The client that build() makes stands for a signed-in account and a store with nothing on offer
// and nothing bought: no product details, no purchases, a purchase flow the user leaves, and
// acknowledgements refused. Its answers are open members, and `factory` makes the client, so a
// host can put another store behind the app.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

open class BillingClient protected constructor(builder: Builder) {
  protected val purchasesUpdatedListener = builder.listener
  open var isReady = false
    protected set

  open fun startConnection(listener: BillingClientStateListener) {
    // The ready flag and the setup callback both come synchronously, inside this call, whereas the
    // library binds to its billing service and calls back later on the main thread.
    isReady = true
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
  }

  open fun endConnection() {
    isReady = false
  }

  open fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    Handler(Looper.getMainLooper()).post {
      purchasesUpdatedListener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
    }
    return BillingResult(BillingResponseCode.OK)
  }

  /**
   * The listener runs before this call returns, not later on the main thread as in the library.
   */
  open fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
    listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), mutableListOf())

  open fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
    listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), mutableListOf())

  /**
   * The token in params is never read, so every purchase gets ITEM_NOT_OWNED, whatever it is.
   */
  open fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
    listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED))

  object BillingResponseCode {
    const val FEATURE_NOT_SUPPORTED = -2
    const val OK = 0
    const val USER_CANCELED = 1
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8
  }

  object ProductType {
    const val SUBS = "subs"
  }

  class Builder internal constructor(context: Context) {
    internal var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    /**
     * No check is made here: build() succeeds without setListener or enablePendingPurchases, while
     * the library's build throws IllegalArgumentException when either is missing.
     */
    fun build(): BillingClient = factory(this)
  }

  companion object {
    var factory: (Builder) -> BillingClient = ::BillingClient

    fun newBuilder(context: Context) = Builder(context)
  }
}

class BillingResult(val responseCode: Int)

fun interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(result: BillingResult, productDetails: MutableList<ProductDetails>)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class PendingPurchasesParams private constructor() {
  class Builder {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class ProductDetails(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
  class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(val formattedPrice: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int) {
  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
  class Builder {
    private var list = emptyList<ProductDetailsParams>()

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

    fun build() = BillingFlowParams(list)
  }

  class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
    class Builder {
      private var details: ProductDetails? = null
      private var offerToken = ""

      fun setProductDetails(details: ProductDetails) = apply { this.details = details }

      fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }

      fun build() = ProductDetailsParams(checkNotNull(details) { "ProductDetails is required" }, offerToken)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
  class Builder {
    private var list = emptyList<Product>()

    fun setProductList(list: List<Product>) = apply { this.list = list }

    fun build() = QueryProductDetailsParams(list)
  }

  class Product private constructor(val productId: String, val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""

      fun setProductId(productId: String) = apply { this.productId = productId }

      fun setProductType(productType: String) = apply { this.productType = productType }

      /**
       * Builders here default to empty strings and never throw, while the library's build throws
       * when the product id or type was not set.
       */
      fun build() = Product(productId, productType)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams private constructor(val productType: String) {
  class Builder {
    private var productType = ""

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
  class Builder {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = AcknowledgePurchaseParams(purchaseToken)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

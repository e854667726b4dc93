/*
 * Tracks in-app purchases of two products through the Play billing client and notifies observers
 * whenever purchase or product state changes. setCurrentActivity must run first: it builds the
 * client and connects, and once setup succeeds the owned purchases are loaded and product details
 * are requested. Fetched details fill availableProducts, which getItem searches to launch
 * purchases and show prices. purchasedItems holds the owned SKUs and backs the license checks;
 * purchase updates add to it and acknowledge new purchases, while history queries reload it.
 */
package com.valvavel.diveplanner.purchase

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.valvavel.diveplanner.utility.Localize

import java.util.Observable

object InappPurchaseInterface: Observable(), PurchasesUpdatedListener,
    BillingClientStateListener, SkuDetailsResponseListener,
    PurchaseHistoryResponseListener, AcknowledgePurchaseResponseListener {
    /**
     * Used for toasts and the billing flow; reading it before setCurrentActivity throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    /**
     * Rebuilt on every setCurrentActivity call; connect and the query methods throw if they run
     * before the first one.
     */
    private lateinit var billingClient: BillingClient

    val tecBasic: String = "online.diveplanner.tecbasic"
    val tecAdvanced: String = "online.diveplanner.tecadvanced"

    /**
     * Owned SKUs; rebuilt by updatePurchasedProducts but appended by onPurchasesUpdated, so it can
     * hold repeats until the next reload, which contains() treats the same.
     */
    val purchasedItems = ArrayList<String>()

    /**
     * Appended by each successful details response and never cleared, so getItem returns the first
     * matching entry.
     */
    private val availableProducts = ArrayList<SkuDetails>()

    /**
     * Linear search; returns null while details have not arrived or the SKU was not offered.
     */
    private fun getItem(anSKU: String): SkuDetails? {
        for (item in availableProducts)
        {
            if (item.sku == anSKU)
            {
                return item
            }
        }

        return null
    }

    /**
     * Checks the highest tier first, so owning both products yields "TEC_ADVANCED".
     */
    fun getLicenseLevel():String {
        if (isTecAdvanced()) { return "TEC_ADVANCED" }
        if (isTecBasic()) { return "TEC_BASIC" }

        return "FREE"
    }

    fun isTecAdvanced():Boolean
    {
        return getItemPurchased(tecAdvanced)
    }

    /**
     * The advanced product implies basic, so owning only tecAdvanced still returns true here.
     */
    fun isTecBasic():Boolean
    {
        if (getItemPurchased(tecBasic)) {
            return true
        }

        return isTecAdvanced()
    }

    fun getItemPurchased(anSKU: String):Boolean {
        return purchasedItems.contains(anSKU)
    }

    /**
     * Answers arrive in onPurchaseHistoryResponse, which reloads purchasedItems from the client's
     * purchase cache.
     */
    fun restorePurchases() {
        this.billingClient.queryPurchaseHistoryAsync(tecBasic, this)
        this.billingClient.queryPurchaseHistoryAsync(tecAdvanced, this)
    }

    /**
     * Does nothing when the product details are not loaded yet. An OK response only means the flow
     * started; the outcome arrives later in onPurchasesUpdated.
     */
    fun requestPurchaseItem(anSKU:String, aProductTitle:String) {
        val item = getItem(anSKU)

        if (item != null) {
            val flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(item).build()

            // Launch the purchase flow
            val responseCode =
                this.billingClient.launchBillingFlow(this.activity, flowParams)
            if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                val msg = String.format(
                    "%s '%s'",
                    Localize.get("PURCHASING"),
                    aProductTitle
                )
                Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(
                    this.activity,
                    Localize.get("PRODUCT_PURCHASE_FAILED"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Shows "n/a" until onSkuDetailsResponse has added the product.
     */
    fun getItemDisplayPrice(anSKU: String):String {
        val item = getItem(anSKU)

        if (item != null) {
            return item.price
        } else {
            return "n/a"
        }
    }

    /**
     * The activity and client must be set before connect, since the setup callback and toasts use
     * both.
     */
    fun setCurrentActivity(anActivity: Activity)
    {
        this.activity = anActivity

        billingClient = BillingClient.newBuilder(anActivity)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        connect()
    }

    fun connect() {
        this.billingClient.startConnection(this)
    }

    /**
     * Asks for both known SKUs as one-time in-app products.
     */
    private fun makeQueryParams():SkuDetailsParams {
        val strings = ArrayList<String>()

        strings.add(tecBasic)
        strings.add(tecAdvanced)

        return SkuDetailsParams
            .newBuilder()
            .setSkusList(strings)
            .setType(BillingClient.SkuType.INAPP).build()
    }

    /**
     * Only purchases in the PURCHASED state are recorded, so pending ones wait for a later update.
     * Observers are notified in every branch, including cancel and failure.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult,
                                    purchases: MutableList<Purchase>?)
    {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null)
        {
            for (purchase in purchases)
            {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
                {
                    this.purchasedItems.add(purchase.sku)

                    // The outcome is reported to onAcknowledgePurchaseResponse, which only toasts
                    // on failure.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)

                        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)
                    }
                }
            }
        }
        else if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            Toast.makeText(this.activity, Localize.get("PRODUCT_PURCHASE_FAILED"), Toast.LENGTH_LONG).show()
        }

        this.setChanged()
        this.notifyObservers()
    }

    /**
     * On success, owned purchases are loaded first, then product details are requested
     * asynchronously; any other result leaves both lists unchanged.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult)
    {
        println("SKU Billing setup response:")

        println(billingResult.toString())

        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK)
        {
            updatePurchasedProducts()

            val params = makeQueryParams()

            println("SKU  Requesting inapp purchases async...")

            this.billingClient.querySkuDetailsAsync(params, this)
        }
    }

    /**
     * Only notifies observers; reconnecting is left to a later connect call.
     */
    override fun onBillingServiceDisconnected() {
        this.setChanged()
        this.notifyObservers()
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult,
                                      anSKUList: MutableList<SkuDetails>?) {
        println("SKU Billing onSkuDetailsResponse response:")
        println(anSKUList.toString())

        if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.OK) {

            // Process the result.

            if (anSKUList != null && anSKUList.size > 0) {
                for (skuDetails in anSKUList) {
                    println("New product:")
                    println(skuDetails.toString())

                    // Each detail is appended, so a repeated query adds a second entry per SKU.
                    this.availableProducts.add(skuDetails)
                }
            }
            else {
                println("SKU List is null or empty")
            }
        }

        this.setChanged()
        this.notifyObservers()
    }

    /**
     * Reloads the owned list through updatePurchasedProducts, which also notifies observers.
     */
    override fun onPurchaseHistoryResponse(billingResult: BillingResult,
                                           anSKUList: MutableList<PurchaseHistoryRecord>?) {
        if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.OK) {
            updatePurchasedProducts()
        }
    }

    /**
     * Clears and refills from the client's synchronous purchase query, so a SKU no longer returned
     * drops out; a null list leaves the owned list empty.
     */
    fun updatePurchasedProducts() {
        val purchasedProducts = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP)

        val result = purchasedProducts.purchasesList

        this.purchasedItems.clear()

        if (result != null) {
            for (purchase in result) {
                this.purchasedItems.add(purchase.sku)
            }
        }

        this.setChanged()
        this.notifyObservers()
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this.activity, Localize.get("PRODUCT_PURCHASE_FAILED"), Toast.LENGTH_LONG).show()
        }
    }

    fun parseActivityResults(requestCode: Int, resultCode: Int,
                             data: Intent?) {
    }
}

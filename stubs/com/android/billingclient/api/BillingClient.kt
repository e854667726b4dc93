/*
 * Stand-in for Google Play Billing's client (com.android.billingclient), which no registry
 * serves: it answers unpaid. Setup succeeds; the SKU details come from catalogue.json beside
 * this file (a class-path resource); a purchase flow cannot start here, so launchBillingFlow
 * answers BILLING_UNAVAILABLE and nothing is bought. Owned purchases are ownedPurchases, which
 * nothing in the app fills (a test may add to it). Answers are posted to the main looper, as
 * the real client's are.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?)
{
    object BillingResponseCode
    {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType
    {
        const val INAPP = "inapp"
    }

    class Builder
    {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(aListener: PurchasesUpdatedListener): Builder
        {
            listener = aListener
            return this
        }

        fun enablePendingPurchases(): Builder
        {
            return this
        }

        fun build(): BillingClient
        {
            return BillingClient(listener)
        }
    }

    companion object
    {
        /** The purchases the user owns: empty, nothing but a test adds to it. */
        val ownedPurchases = ArrayList<Purchase>()

        fun newBuilder(aContext: Context): Builder
        {
            return Builder()
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    fun startConnection(aListener: BillingClientStateListener)
    {
        handler.post { aListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun querySkuDetailsAsync(someParams: SkuDetailsParams, aListener: SkuDetailsResponseListener)
    {
        val theCatalogue = JSONArray(
            BillingClient::class.java.getResourceAsStream("catalogue.json")!!.bufferedReader().use { it.readText() }
        )
        val someDetails = ArrayList<SkuDetails>()

        for (i in 0 until theCatalogue.length())
        {
            val anItem = theCatalogue.getJSONObject(i)

            if (anItem.getString("type") == someParams.skuType &&
                someParams.skusList.contains(anItem.getString("productId")))
            {
                someDetails.add(SkuDetails(anItem.toString()))
            }
        }

        handler.post { aListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), someDetails) }
    }

    fun launchBillingFlow(anActivity: Activity, someParams: BillingFlowParams): BillingResult
    {
        return BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store to pay through")
    }

    fun acknowledgePurchase(someParams: AcknowledgePurchaseParams,
                            aListener: AcknowledgePurchaseResponseListener)
    {
        val theCode = if (ownedPurchases.any { it.purchaseToken == someParams.purchaseToken })
            BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED

        handler.post { aListener.onAcknowledgePurchaseResponse(BillingResult(theCode, "")) }
    }

    fun queryPurchaseHistoryAsync(aSkuType: String, aListener: PurchaseHistoryResponseListener)
    {
        handler.post {
            aListener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK, ""), ArrayList())
        }
    }

    fun queryPurchases(aSkuType: String): Purchase.PurchasesResult
    {
        return Purchase.PurchasesResult(ArrayList(ownedPurchases))
    }
}

interface BillingClientStateListener
{
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener
{
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener
{
    fun onSkuDetailsResponse(billingResult: BillingResult, anSKUList: MutableList<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener
{
    fun onPurchaseHistoryResponse(billingResult: BillingResult,
                                  anSKUList: MutableList<PurchaseHistoryRecord>?)
}

fun interface AcknowledgePurchaseResponseListener
{
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

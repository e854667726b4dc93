/*
 * Stand-in for the value classes of Google Play Billing (com.android.billingclient), which no
 * registry serves: the result of a call, a purchase, a purchase-history record, the details of
 * an SKU (its catalogue entry as JSON, like the real class) and the parameters of the calls.
 * A test makes an owned purchase with Purchase(sku).
 */
package com.android.billingclient.api

import org.json.JSONObject

class BillingResult(val responseCode: Int, private val debugMessage: String)
{
    override fun toString(): String
    {
        return "Response Code: $responseCode, Debug Message: $debugMessage"
    }
}

class Purchase(val sku: String)
{
    object PurchaseState
    {
        const val PURCHASED = 1
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)

    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged = true
    val purchaseToken = "token.$sku"
}

class PurchaseHistoryRecord

class SkuDetails(private val originalJson: String)
{
    private val json = JSONObject(originalJson)

    val sku: String get() = json.getString("productId")
    val price: String get() = json.getString("price")

    override fun toString(): String
    {
        return "SkuDetails: $originalJson"
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String)
{
    class Builder
    {
        private var skus: List<String> = ArrayList()
        private var type = ""

        fun setSkusList(someSkus: List<String>): Builder
        {
            skus = someSkus
            return this
        }

        fun setType(aType: String): Builder
        {
            type = aType
            return this
        }

        fun build(): SkuDetailsParams
        {
            return SkuDetailsParams(skus, type)
        }
    }

    companion object
    {
        fun newBuilder(): Builder
        {
            return Builder()
        }
    }
}

class BillingFlowParams private constructor()
{
    class Builder
    {
        fun setSkuDetails(someDetails: SkuDetails): Builder
        {
            return this
        }

        fun build(): BillingFlowParams
        {
            return BillingFlowParams()
        }
    }

    companion object
    {
        fun newBuilder(): Builder
        {
            return Builder()
        }
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String)
{
    class Builder
    {
        private var token = ""

        fun setPurchaseToken(aToken: String): Builder
        {
            token = aToken
            return this
        }

        fun build(): AcknowledgePurchaseParams
        {
            return AcknowledgePurchaseParams(token)
        }
    }

    companion object
    {
        fun newBuilder(): Builder
        {
            return Builder()
        }
    }
}

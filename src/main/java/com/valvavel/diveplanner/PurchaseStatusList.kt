package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize
import java.util.Observable
import java.util.Observer

/**
 * Lists the included option and the paid options. It observes InappPurchaseInterface and redraws
 * the rows whenever a price or purchase status changes.
 */
class PurchaseStatusList : DialogFragment(), Observer {

    private lateinit var inappOptions: LinearLayout

    /**
     * Adds a row to the option list, presenting a potentially paid option
     */
    fun addInappProduct(anSKU: String?, aTitle: String, aDescription: String, aPrice: String, optionsListLayout: LinearLayout) : LinearLayout {

        val inflater = requireActivity().layoutInflater
        val productLayout = inflater.inflate(R.layout.product_row, null) as LinearLayout
        val productTitle = productLayout.findViewById<TextView>(R.id.product_title)
        val productDescription = productLayout.findViewById<TextView>(R.id.product_description)
        val priceStatusButton = productLayout.findViewById<Button>(R.id.price_status_button)
        val l10_title = Localize.get(aTitle)
        // now the detail
        if (anSKU == null) {
            priceStatusButton.setBackgroundResource(R.drawable.inapp_purchased)
            priceStatusButton.text = Localize.get("INCLUDED")
        } else if (InappPurchaseInterface.getItemPurchased(anSKU)) {
            priceStatusButton.setBackgroundResource(R.drawable.inapp_purchased)
            priceStatusButton.text = Localize.get("PURCHASED")
        } else {
            priceStatusButton.setBackgroundResource(R.drawable.inapp_not_purchased)
            priceStatusButton.text = aPrice
            // Only unpurchased items can be tapped. The localized title is what gets passed to the
            // purchase request.
            val onClick = View.OnClickListener {
                InappPurchaseInterface.requestPurchaseItem(anSKU, l10_title)
            }
            priceStatusButton.setOnClickListener(onClick)
        }
        productTitle.text = l10_title
        productDescription.text = Localize.get(aDescription)
        // The row is added here and also returned, so the caller can still adjust it, for example
        // by hiding its divider.
        optionsListLayout.addView(productLayout)
        return productLayout
    }

    /**
     * Fill the product list with the status of each in-app purchase option
     */
    private fun buildInappOptions() {
        val inappProducts = inappOptions.findViewById<LinearLayout>(R.id.inapp_products)
        // This runs again on every observer update. Without clearing first, each update would
        // append a second copy of every row.
        inappProducts.removeAllViews()
        val free_text = Localize.get("INCLUDED")
        // For a null SKU, aPrice is never shown; the INCLUDED label is used instead.
        addInappProduct(null, "REC", "REC_DESCRIPTION", free_text, inappProducts)
        addInappProduct(
            InappPurchaseInterface.tecBasic,
            "TEC_BASIC",
            "TEC_BASIC_DESCRIPTION",
            InappPurchaseInterface.getItemDisplayPrice(InappPurchaseInterface.tecBasic),
            inappProducts
        )
        addInappProduct(
            InappPurchaseInterface.tecAdvanced,
            "TEC_ADVANCED",
            "TEC_ADVANCED_DESCRIPTION",
            InappPurchaseInterface.getItemDisplayPrice(InappPurchaseInterface.tecAdvanced),
            inappProducts
        )
            .findViewById<View>(R.id.divider).visibility = View.GONE // remove bottom divider for final line
    }

    /**
     * Stop watching for changes in the purchase status
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops update() from reaching this fragment and rebuilding views after it
        // is destroyed.
        InappPurchaseInterface.deleteObserver(this)
    }

    /**
     * Called when we first start this update dialog, which functions to allow the users to see what in-app items
     * they have purchased
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        var diag: Dialog? = null
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater
            val dialogLayout = inflater.inflate(R.layout.inapp_purchase_dialog, null) as LinearLayout
            // label the items
            val title = Localize.get("UPGRADE_TO_PREMIUM")
            val restoreRow = dialogLayout.findViewById<LinearLayout>(R.id.restore_row)
            LayoutUtilities.affectText("RESTORE_PURCHASES", dialogLayout, R.id.restore_section_label)
            LayoutUtilities.affectText("RESTORE_PURCHASES", dialogLayout, R.id.restore_label)
            LayoutUtilities.affectText("RESTORE_PURCHASES_DETAILS", dialogLayout, R.id.restore_details)
            restoreRow.setOnClickListener{
                Toast.makeText(context, Localize.get("RESTORE_PURCHASES"), Toast.LENGTH_LONG).show()
                InappPurchaseInterface.restorePurchases()
            }
            // Must be set before addObserver and buildInappOptions, because both the first build
            // and any later update() read this lateinit field.
            inappOptions = dialogLayout
            // watch for changes in teh price and purchase status
            InappPurchaseInterface.addObserver(this)
            // (re)-establish the connection to the purchase service
            InappPurchaseInterface.connect()
            // but also set up the info as best we can already
            buildInappOptions()
            builder.setView(inappOptions)
                .setPositiveButton(Localize.get("OK")) { _, _ -> }
                .setTitle(title)
            diag = builder.create()
        }
        // When there is no activity, no dialog is built and this throws.
        return diag ?: throw IllegalStateException("Activity cannot be null")
    }

    /**
     * Rebuild the text on the in-app purchase page dynamically based on the current purchase status and prices
     */
    override fun update(o: Observable?, arg: Any?) {
        // Called on each status or price change; the rows are rebuilt from scratch.
        buildInappOptions()
    }
}

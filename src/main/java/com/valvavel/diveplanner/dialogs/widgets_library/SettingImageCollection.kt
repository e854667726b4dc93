/*
 * Shows the possible values of a list setting as a horizontal or vertical strip of image options,
 * each with an optional label, and keeps the highlighted option in step with the setting. The
 * constructor builds one inflated option per value, records each clickable layout in
 * optionsByIdentifier, and then calls settingToUI. A click maps the layout back to its identifier,
 * writes that value to the setting and redraws the selection. The selection is shown as a border
 * drawable set as the image view's background.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.headlessinterface.SettingItemValueList
import com.valvavel.diveplanner.headlessinterface.SettingOption
import com.valvavel.diveplanner.utility.LayoutUtilities

class SettingImageCollection(
        anItem: SettingItemValueList,
        isHorizontal: Boolean,

        ) {
    protected val context = LayoutUtilities.context
    private val rootLayout = LinearLayout(context)
    private val setting = anItem
    private val horizontal: Boolean = isHorizontal
    /**
     * Maps each option identifier to its clickable layout. A later option with the same identifier
     * replaces the earlier entry, so the earlier option's clicks find no key.
     */
    private val optionsByIdentifier = HashMap<String, LinearLayout>()

    init {
        rootLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        if (horizontal) {
            rootLayout.orientation = LinearLayout.HORIZONTAL
            rootLayout.gravity = Gravity.CENTER_HORIZONTAL
        } else {
            rootLayout.orientation = LinearLayout.VERTICAL
        }


        for (option in anItem.getPossibleValues())
            makeOneImage(option)

        settingToUI()
    }

    fun getLayout(): LinearLayout {
        return rootLayout
    }

    fun addToLayout(aLayout: LinearLayout) {
        aLayout.addView(rootLayout)
    }

    fun settingToUI(){
        // Clearing every border first keeps at most one option highlighted. Nothing is highlighted
        // if the setting is not selectable, has no selected option, or its identifier has no
        // layout, since selectOne ignores null.
        deselectAll()

        if (setting.isSelectable()){
            val item = setting.getSelectedOption()
            if (item != null){
                val identifier = item.itemIdentifier
                val item_layout = optionsByIdentifier[identifier]
                selectOne(item_layout)
            }
        }
    }

    private fun getKeyForObject(anObject:Any):String?{
        // A linear search by equality over the map values, which returns null for a layout that is
        // not in the map.
        for ((k,v) in optionsByIdentifier)
            if (anObject == v)
                return k
        return null
    }

    fun deselectAll(){
        for ((k,v) in optionsByIdentifier) {
            v.findViewById<ImageView>(R.id.widget_image_view).background = null
        }
    }

    fun selectOne(anOption: LinearLayout?){
        anOption?.findViewById<ImageView>(R.id.widget_image_view)?.background = ContextCompat.getDrawable(context, R.drawable.hdui_selected_border)
    }

    fun optionSelected(anOption: LinearLayout){
        val key = getKeyForObject(anOption)
        // An unknown layout leaves the setting unchanged, but the highlight is still redrawn.
        if (key != null)
            setting.setSettingValue(key)
        settingToUI()
    }

    private fun makeOneImage(anItem: SettingOption){

        val layoutInflater = LayoutUtilities.layoutInflater
        val root_layout =  layoutInflater.inflate(R.layout.hdui_setting_widget_image_label, null) as LinearLayout
        val layout = root_layout.findViewById<LinearLayout>(R.id.widget_layout)
        val itemImage = anItem.itemImage
        // Without an image, the option keeps the inflated defaults for both the image and the
        // label.
        if (itemImage!=null) {
            val imageView = root_layout.findViewById<ImageView>(R.id.widget_image_view)
            val labelView = root_layout.findViewById<TextView>(R.id.widget_image_label)
            val label = anItem.itemPrimaryLabel
            if (label!=null&&label.isNotEmpty()) {
                labelView.text = label
                labelView.visibility = View.VISIBLE
            }
            else {
                labelView.visibility = View.GONE
            }
            itemImage.affectToImageView(imageView)
        }

        // The listener and the map entry use the inner widget_layout, while the whole inflated
        // view is what goes into rootLayout.
        layout.setOnClickListener { optionSelected(it as LinearLayout) }

        optionsByIdentifier[anItem.itemIdentifier] = layout

        rootLayout.addView(root_layout)
    }
}

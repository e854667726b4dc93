/*
 * Renders a tree of settings collections into Android layouts, and pushes nested collections and
 * disclosable items onto the parent navigation controller. As a singleton, it keeps parentDialog
 * and hasRenderedItem as state shared by every call. Inline sub-collections are flattened into the
 * same page, while other sub-collections become a title row that opens a new page. The
 * hasRenderedItem flag decides where section and item separators go.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.util.Log
import android.widget.LinearLayout

import com.valvavel.diveplanner.headlessinterface.SETTING_COLLECTION_MODE
import com.valvavel.diveplanner.headlessinterface.SettingCollectionRefreshMonitor
import com.valvavel.diveplanner.headlessinterface.SettingItem
import com.valvavel.diveplanner.headlessinterface.SettingsCollection

object SettingsLayoutRenderer: SettingsRendererAbstract() {

    fun renderSettingsLayout(someSettings:SettingsCollection, someContainer: LinearLayout, aParentController: NavigationController?): HashMap<String, LinearLayout> {
        val layoutsByIdentifier = HashMap<String, LinearLayout>()
        // A null controller is allowed, but the push methods then do nothing.
        if (aParentController == null)
            Log.w("SettingsLayoutRenderer","Rendering with a NULL parent controller. Might not be able to push")

        this.parentDialog = aParentController
        someContainer.removeAllViews()
        renderCollectionItemsInline(someSettings, someContainer, layoutsByIdentifier)

        // This runs only after the whole tree has been added to the container.
        for (item in itemsToUpdate){
            item.onRenderingDidComplete()
        }

        return layoutsByIdentifier
    }

    private fun renderCollectionItemsInline(someSettings: SettingsCollection, someContainer:LinearLayout, layoutsByIdentifier: HashMap<String, LinearLayout>)
    {
        // Each inline collection gets its own vertical layout, and its refresh monitor holds that
        // same layout.
        val collectionLayout = LinearLayout(context)
        renderCollectionItemsInlineInLayout(someSettings, collectionLayout,layoutsByIdentifier)
        // Every render attaches a new monitor to the layout it shows; the old one is replaced.
        if (someSettings.isRefreshable()){
            someSettings.affectRefreshMonitor(SettingCollectionRefreshMonitor(someSettings, collectionLayout))
        }

        someContainer.addView(collectionLayout)
    }

    private fun renderSectionHeader( someSettings: SettingsCollection, someContainer: LinearLayout){
        someContainer.addView(makeSectionHeader(someSettings))
    }

    private fun renderSectionFooter( someSettings: SettingsCollection, someContainer: LinearLayout){
        someContainer.addView(makeSectionFooter(someSettings))
    }

    private fun renderCollection(someSettings: SettingsCollection, someContainer: LinearLayout, layoutsByIdentifier: HashMap<String, LinearLayout>){
        if (someSettings.layoutMode == SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_INLINE){
            renderCollectionItemsInline(someSettings, someContainer, layoutsByIdentifier)
        }
        else {
            // If it's a collection, display the collection as a nested item in the container limited by separators
            if (hasRenderedItem.not())
                // A collection that opens a new page starts a section if it is the first thing
                // rendered, then counts as a rendered item.
                renderSectionSeparator(someContainer)
            renderSectionTitleAndDisclose( someSettings, someContainer, layoutsByIdentifier);
            hasRenderedItem = true
        }
    }

    override fun pushSettingsCollection(someSettings: SettingsCollection){
        if (parentDialog != null) {
            val collectionView = PushableSettingsCollection(someSettings)
            parentDialog!!.pushView(collectionView)
        }
    }

    override fun pushDisclosableItem(someSetting: SettingItem){
        if (parentDialog != null) {
            // Requires a primary label, which is passed to makeDetailsAndPush and also used as the
            // header; the !! throws without one.
            val label = someSetting.itemPrimaryLabel!!
            val content = parentDialog!!.makeDetailsAndPush(label) as LinearLayout
            val layoutsByIdentifier = HashMap<String, LinearLayout>()
            content.addView(makeSectionHeaderWithLabel(label))
            val widgetLayout = renderItemLayout(someSetting, layoutsByIdentifier)
            content.addView(widgetLayout)
        }
    }

   override fun updateCollection(someSettings: SettingsCollection, someContainer:LinearLayout){
        val layoutsByIdentifier = HashMap<String, LinearLayout>()
        someContainer.removeAllViews()
        // Rebuilds inside the given container instead of a fresh layout and attaches no new
        // refresh monitor, so the views around the container stay as they are.
        renderCollectionItemsInlineInLayout(someSettings, someContainer,layoutsByIdentifier)
        super.updateCollection(someSettings, someContainer)
    }


    private fun renderCollectionItemsInlineInLayout(someSettings: SettingsCollection, aCollectionLayout: LinearLayout, layoutsByIdentifier: HashMap<String, LinearLayout>)
    {
        val containerLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val theCollectionItems = someSettings.collectionItems
        aCollectionLayout.orientation = LinearLayout.VERTICAL
        aCollectionLayout.layoutParams = containerLayoutParams
        renderSectionHeader(someSettings, aCollectionLayout)

        // Trace for items A, an inline collection C, then B. A opens with a section separator. C
        // gets an item separator, and its own rendering ends with a section separator and resets
        // hasRenderedItem. So B opens with a section separator rather than an item separator.
        for(theItem in theCollectionItems) {
            if (hasRenderedItem){
                renderItemSeparator(aCollectionLayout )
            }

            if (theItem is SettingsCollection){
                renderCollection(theItem, aCollectionLayout, layoutsByIdentifier)
            }
            else {
                if (hasRenderedItem.not()){
                    renderSectionSeparator(aCollectionLayout )
                }
                renderItem(theItem as SettingItem, aCollectionLayout, layoutsByIdentifier)
                hasRenderedItem = true
            }
        }

        // The section is closed only if something was drawn, so an empty collection shows just its
        // header and footer.
        if (hasRenderedItem){
            renderSectionSeparator(aCollectionLayout)
        }

        renderSectionFooter(someSettings, aCollectionLayout)
        // save the layout under the collection identifier
        // as this collection has been rendered for that element
        layoutsByIdentifier[someSettings.collectionIdentifier] = aCollectionLayout

        // Resetting here makes the next collection, or the parent after a nested inline one, start
        // a new section.
        hasRenderedItem = false
    }
}

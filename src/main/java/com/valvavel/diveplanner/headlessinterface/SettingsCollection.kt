/*
 * Keeps an ordered tree of settings. Each entry is either a SettingItem leaf or a nested
 * SettingsCollection, and the tree is built from JSON and observes every leaf it holds.
 * fromRepresentation reads the metadata and then the items. Leaves are decoded through
 * SettingsManager, and any entry with an "items" array is loaded recursively as a sub collection.
 * When an observed leaf changes, update forwards it to the delegate (local collections) or pushes
 * the collection back through SettingsManager (non-local ones). It then drops the leaf if it is
 * marked deleted. asRepresentation writes only the leaves that have changed at this level.
 */
package com.valvavel.diveplanner.headlessinterface

import com.valvavel.diveplanner.dialogs.widgets_library.PopoverDialog
import java.util.Observable
import java.util.Observer
import org.json.JSONArray
import org.json.JSONObject

class SettingsCollection() : SettingItemAbstract(), Observer
{
    // The lookups, finalize and asRepresentation cast every non-collection entry to SettingItem,
    // so any other type stored here throws ClassCastException there.
    protected val items = ArrayList<Any>()
    // NB, items are either SettingItem (a single setting) or SettingsCollection in
    // order to nest collections.

    protected var mode = SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_INLINE
    protected var panelTitle : String? = null
    protected var headerTitle : String? = null
    protected var footerTitle : String? = null

    var actionMenu : PopoverDialog? = null

    protected var refreshMonitor : SettingCollectionRefreshMonitor? = null
    // optional customizable way to refresh content of the menu

    protected var monitorRefresh = false

    private var isLocal = false
    // marks collections that report changes to their delegate instead of the settings manager.

    protected var valueChangeDelegate: SettingValueChangeListener? = null

    // loadItems uses this constructor so that sub collections keep the parent's isLocal flag.
    constructor(isLocalCollection: Boolean) : this() { this.isLocal = isLocalCollection }

    // The header title also becomes the panel title, and the collection is always local, so
    // changes reach aValueChangeListener instead of SettingsManager.
    constructor(anIdentifier:String, aHeaderTitle:String?, aFooterTitle:String?, aValueChangeListener: SettingValueChangeListener?) : this()
    {
        identifier = anIdentifier
        panelTitle = aHeaderTitle
        headerTitle = aHeaderTitle
        footerTitle = aFooterTitle
        valueChangeDelegate = aValueChangeListener
        isLocal = true
    }

    protected fun finalize()
    {
        // stop observing all settings (but not sub collections)
        for (obj in items)
            if (obj !is SettingsCollection)
                (obj as SettingItem).deleteObserver(this)
    }

    // Only leaves at this level are checked. An invalid setting inside a sub collection still
    // gives true.
    fun isValid(): Boolean
    {
        for (obj in items)
            if (obj is SettingItem && !obj.isValid())
                return false
        return true
    }

    // Returns the live list, not a copy. Items added through it are not observed.
    val allItems: ArrayList<Any>
        get() = items

    val firstItem: Any?
        get() = if (items.size > 0) items.first() else null

    fun removeAllItems() = items.clear()
    fun addItem(anItem: Serializable)
    {
        // Only leaf settings get this collection as observer. Sub collections are stored but
        // report nothing here.
        if (anItem is SettingItem)
            anItem.registerObserver(this)
        items.add(anItem)
    }

    fun insertItem(anItem: Serializable, aPosition: Int)
    {
        var position = aPosition
        // A negative position counts from the end. With 4 items, -1 becomes 3 and the new item
        // goes before the last one. Anything below -size still makes ArrayList.add throw
        // IndexOutOfBoundsException.
        if (position < 0)
            position += items.size
        if (anItem is SettingItem)
            anItem.registerObserver(this)
        items.add(position, anItem)
    }

    fun isRefreshable() = monitorRefresh
    fun hasRefreshMonitor() = refreshMonitor != null

    fun affectRefreshMonitor(aMonitor: SettingCollectionRefreshMonitor) {
        // The previous monitor is unsubscribed from NotificationsCenter before it is replaced. The
        // new monitor is not subscribed here.
        refreshMonitor?.let { NotificationsCenter.unsubscribeAll(it) }
        refreshMonitor = aMonitor }

    val collectionIdentifier: String
        get() = identifier

    val collectionTitle: String?
        get() = itemPrimaryLabel

    fun setCollectionRowTitle(aTitle: String) {
        setItemPrimaryLabel(aTitle) }

    val collectionPanelTitle: String?
        get() = panelTitle

    fun setCollectionPanelTitle(aTitle: String) {
        panelTitle = aTitle }

    val collectionSectionHeader: String?
        get() = headerTitle

    val collectionSectionFooter: String?
        get() = footerTitle

    val collectionItems: ArrayList<Any>
        get() = items

    var layoutMode: SETTING_COLLECTION_MODE
        get() = mode
        set(aMode) {
            mode = aMode }

    private fun loadItems(aRepresentation: JSONObject)
    {
        // getJSONArray throws before the clear when "items" is missing, so the existing items
        // survive that failure.
        val settingArray = aRepresentation.getJSONArray("items")
        items.clear()
        val itemCount = settingArray.length()
        for (j in 0 until itemCount)
        {
            val anItemRepresentation = settingArray.getJSONObject(j)

            // Any entry carrying an "items" array becomes a sub collection that inherits this
            // collection's isLocal and delegate.
            if (anItemRepresentation.optJSONArray("items") != null) {
                val subCollection = SettingsCollection(isLocal)
                subCollection.valueChangeDelegate = valueChangeDelegate
                subCollection.fromRepresentation(anItemRepresentation)
                items.add(subCollection) }

            else { // if no items this is a setting
                val aSetting = SettingsManager.decodeSetting(anItemRepresentation)
                aSetting.registerObserver(this)
                // This runs after loadMetadata, so a STATUS setting makes the collection
                // refreshable even if "refreshable" was false.
                if (aSetting.getSettingType() == SettingItem.TYPE.STATUS)
                    monitorRefresh = true
                items.add(aSetting)
            }
        }
    }

    private fun loadMetadata(aRepresentation: JSONObject)
    {
        // A missing "mode" throws and stops loading before items are read. Any value other than
        // "disclose" means inline.
        val modeStr = aRepresentation.getString("mode")
        mode = if (modeStr == "disclose")
            SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_DISCLOSE
        else
            SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_INLINE

        panelTitle = aRepresentation.getStringOrNull("panel_title")
        headerTitle = aRepresentation.getStringOrNull("section_header")
        footerTitle = aRepresentation.getStringOrNull("section_footer")

        // optBoolean gives false when the key is absent.
        monitorRefresh = aRepresentation.optBoolean("refreshable")
    }

    // Unchanged leaves and all sub collections are left out, so the "set" call sends only the
    // changed values of this level.
    override fun asRepresentation(): JSONObject
    {
        val allItems = JSONArray()
        val aRepresentation = super.asRepresentation()
        aRepresentation.put("id", identifier)

        for (aSettingObject in items)
        {
            if (aSettingObject !is SettingsCollection) // (but not sub collections)
            {
                val aSetting = aSettingObject as SettingItem
                if (aSetting.hasChanged())
                    allItems.put(aSetting.asRepresentation())
            }
        }
        aRepresentation.put("items", allItems)
        return aRepresentation
    }

    override fun fromRepresentation(aRepresentation: JSONObject)
    {
        super.fromRepresentation(aRepresentation)
        // Metadata loads first so that the STATUS check in loadItems can override it. Exceptions
        // are only printed, which can leave items cleared and partly refilled if a decode fails
        // midway.
        try {
            loadMetadata(aRepresentation)
            loadItems(aRepresentation)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Searches this level only, and the first matching identifier wins.
    fun getSettingWithIdentifier(anIdentifier: String): SettingItem?
    {
        for (aSettingObject in items)
        {
            if (aSettingObject !is SettingsCollection)
            {
                val aSetting = aSettingObject as SettingItem
                if (anIdentifier == aSetting.itemIdentifier)
                    return aSetting
            }
        }
        return null
    }

    fun getCollectionWithIdentifier(anIdentifier: String): SettingsCollection?
    {
        for (aSettingObject in items)
        {
            if (aSettingObject is SettingsCollection)
            {
                if (aSettingObject.collectionIdentifier == anIdentifier)
                    return aSettingObject
            }
        }
        return null
    }

    // Any observable that is not a SettingItem fails the cast. The deleted leaf is removed only
    // after the delegate or manager has been notified, so it is still in the list, and serialised
    // if changed, during that call.
    override fun update(aSettingObject: Observable?, arg: Any?)
    {
        // NB: this is called from all items in the collection
        val aSetting = aSettingObject as SettingItem?
        aSetting!!.markForUpdate(true)

        if (isLocal)
            valueChangeDelegate?.onSettingValueChanged(this, aSetting)
        else
            SettingsManager.setSettingCollection(this)

        if (aSetting.getIsDeleted())
            items.remove(aSetting)

        aSetting.markForUpdate(false)
    }

    fun reloadFromSettings()
    {
        // Local collections have no server copy, so reloading them does nothing.
        if (!isLocal)
            SettingsManager.refreshSettingsCollection(this)
    }
}

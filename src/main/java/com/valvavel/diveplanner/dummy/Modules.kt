package com.valvavel.diveplanner.dummy

import android.os.Bundle

import com.valvavel.diveplanner.ItemDetailFragment
import com.valvavel.diveplanner.ModuleAdapterAbstract
import com.valvavel.diveplanner.ModuleAdapterDivePlan
import com.valvavel.diveplanner.ModuleAdapterDiveTable

/**
 * Registry of the application modules.
 */

object Modules {

    /**
     * The list of module items.
     */
    val ITEMS: MutableList<ModuleItem> = ArrayList()
    /**
     * A map of the module items, by ID.
     */
    val ITEM_MAP: MutableMap<String, ModuleItem> = HashMap()

    /**
     * Items are added in this order, so ITEMS keeps it. The two adapters load their persistent
     * settings once, when the registry is first used.
     */
    init {
        // Add items. There are four containers: Divetable, Diveplanner, Settings and User manual
        addItem(createModuleItem("DIVETABLE","divetable", ModuleAdapterDiveTable()))
        addItem(createModuleItem("DIVEPLANNER","diveplanner", ModuleAdapterDivePlan()))
        addItem(createModuleItem("PREFERENCES","application_settings", null))
        addItem(createModuleItem("USER_MANUAL","userguide", null))
    }

    /**
     * Keeps ITEMS and ITEM_MAP in step. A repeated id would add a second list entry but replace
     * the map entry.
     */
    private fun addItem( item: ModuleItem ) {
        ITEMS.add(item)
        ITEM_MAP.put(item.id, item)
    }

    /**
     * Arguments naming the module of an adapter, so that a dialog Android re-creates without its
     * constructor's parameters finds the adapter again through moduleFor.
     */
    fun argumentsFor(aModuleAdapter: ModuleAdapterAbstract?): Bundle {
        val arguments = Bundle()
        arguments.putString(ItemDetailFragment.ARG_ITEM_ID, ITEMS.firstOrNull { it.moduleAdapter === aModuleAdapter }?.id)
        return arguments
    }

    fun moduleFor(someArguments: Bundle?): ModuleAdapterAbstract? {
        return ITEM_MAP[someArguments?.getString(ItemDetailFragment.ARG_ITEM_ID)]?.moduleAdapter
    }

    private fun  createModuleItem(id: String, image: String, moduleAdapter: ModuleAdapterAbstract?): ModuleItem {
        var item = ModuleItem(id, image, moduleAdapter)
        // Items with a null adapter skip the settings load.
        moduleAdapter?.loadPersistentSettings()
        return item
    }

    /**
     * A Module item representing a piece of content.
     */
    data class ModuleItem(val id: String, val image: String, val moduleAdapter : ModuleAdapterAbstract?) {
        override fun toString(): String = id
    }
}

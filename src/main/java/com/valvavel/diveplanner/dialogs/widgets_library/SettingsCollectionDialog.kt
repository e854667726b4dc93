/*
 * A navigation dialog whose root page is a PushableSettingsCollection, built from a settings
 * collection that is given directly or looked up by identifier through SettingsManager.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import com.valvavel.diveplanner.headlessinterface.SettingsCollection
import com.valvavel.diveplanner.headlessinterface.SettingsManager

class SettingsCollectionDialog: NavigationControllerDialog {
    var collection: SettingsCollection? = null

    constructor(): super() {
    }

    constructor(aCollectionIdentifier: String) : this() { // delegates to the no-argument constructor
        setSettingsCollectionFromIdentifier(aCollectionIdentifier)
    }

    constructor(aCollection: SettingsCollection) : this() {
        setCollectionObject(aCollection)
    }

    override fun makeRootPushableLayout(): PushableLayoutAbstract {
        // collection must be set by the time this is called, or the !! throws.
        return PushableSettingsCollection(collection!!)
    }

    fun setCollectionObject(aCollection: SettingsCollection) {
        collection = aCollection
    }

    fun setSettingsCollectionFromIdentifier(aCollectionIdentifier: String) {
        setCollectionObject(SettingsManager.getSettingsCollection(aCollectionIdentifier))
    }
}

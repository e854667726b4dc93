/*
 * Shows a SettingsCollection as a pushable screen. It takes its title and action menu from the
 * collection and re-renders the settings each time it is displayed.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.View
import android.widget.LinearLayout
import com.valvavel.diveplanner.headlessinterface.SettingsCollection
import com.valvavel.diveplanner.utility.Localize

open class PushableSettingsCollection(aCollection: SettingsCollection) : PushableLayoutAbstract() {
    protected val collection: SettingsCollection
    private var firstDisplay = true

    init {
        collection = aCollection
        aCollection.collectionPanelTitle?.let { title = it }
        actionMenu = aCollection.actionMenu
    }

    /**
     * "kDone" is shown only when the owner is modal. updateTopBar shows a left button only on the
     * root screen.
     */
    override fun getLeftButtonName() = owner?.let { if(it.isModalDialog()) {Localize.get("kDone")} else {null}}

    override fun onLeftButtonPressed(aView: View ) {
        owner?.let { if(it.isModalDialog()) { dismiss() }}
    }

    override fun willDisplay() {
        super.willDisplay()

        // The first display renders the values as loaded. Later displays reload them from settings
        // first, so values changed on other screens appear.
        if (!firstDisplay) {
            refreshCollectionValues()
        } else {
            firstDisplay = false;
        }

        SettingsLayoutRenderer.renderSettingsLayout(
            collection,
            getContentLayout() as LinearLayout, owner
        )
    }

    open fun refreshCollectionValues() {
        collection.reloadFromSettings()
    }
}

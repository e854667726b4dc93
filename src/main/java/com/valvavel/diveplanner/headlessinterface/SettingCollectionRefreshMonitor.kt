/*
 * Keeps a rendered settings layout in step with backend updates. On creation it subscribes to
 * settings_collection_did_update. When a payload's id matches its collection's identifier, it
 * reloads the collection from that payload and redraws the layout. Messages for other collections
 * or without a payload are ignored.
 */
package com.valvavel.diveplanner.headlessinterface

import android.widget.LinearLayout
import com.valvavel.diveplanner.dialogs.widgets_library.SettingsLayoutRenderer
import org.json.JSONException
import org.json.JSONObject

class SettingCollectionRefreshMonitor(aCollection: SettingsCollection, aLayout: LinearLayout): NotificationReceiver {

    val collection: SettingsCollection = aCollection;
    val layout: LinearLayout = aLayout;

    init {
        NotificationsCenter.subscribe(this, "settings_collection_did_update");
    }

    /**
     * Removes this monitor from every message it subscribed to when the object is finalized.
     */
    protected fun finalize() {
        NotificationsCenter.unsubscribeAll(this);
    }

    fun refreshCollectionLayout() {
        SettingsLayoutRenderer.updateCollection(collection, layout);
    }

    @Throws(JSONException::class)
    override fun receiveMessage(aMessage: String, somePayload: JSONObject?) {
        if (somePayload != null) {
            val identifier = somePayload.getStringOrNull("id");
            if (identifier != null && identifier == collection.collectionIdentifier) {
                collection.fromRepresentation(somePayload);
                refreshCollectionLayout();
            }
        }
    }

}

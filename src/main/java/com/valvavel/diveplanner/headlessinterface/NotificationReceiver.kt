/*
 * Callback NotificationsCenter calls with each subscribed message name and payload.
 */
package com.valvavel.diveplanner.headlessinterface

import org.json.JSONException
import org.json.JSONObject

interface NotificationReceiver {
    @Throws(JSONException::class)
    fun receiveMessage(aMessage: String, somePayload: JSONObject?)
}

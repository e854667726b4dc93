package com.valvavel.diveplanner.headlessinterface

import org.json.JSONObject

/**
 * A message name paired with its optional JSON payload, queued for delivery.
 */
class Notification(aMessage:String, somePayload:JSONObject?) {
    val message:String = aMessage
    val payload:JSONObject? = somePayload
}

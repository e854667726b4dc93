/*
 * Part of the stand-in for the native library "Diveplanner": the headless backend of the widgets
 * library. Settings/get answers a collection of settings_collections.json (beside this file),
 * nested ones included; Settings/set writes the sent items into it (values, option order, deleted
 * items and options), queues "settings_collection_did_update" with the collection and, for an item
 * that carries an "alert" object, "_show_user_alert_notification" with that object. The values live
 * in memory. runEventLoopOnce hands the queued messages of subscribed names to NotificationsCenter.
 */
package nativelib

import com.valvavel.diveplanner.headlessinterface.NotificationsCenter
import org.json.JSONArray
import org.json.JSONObject

object HeadlessBackend
{
    private val collections = JSONArray(HeadlessBackend::class.java.getResourceAsStream("settings_collections.json")!!.bufferedReader().use { it.readText() })
    private val subscriptions = HashSet<String>()
    private val messages = ArrayList<Pair<String, JSONObject>>()

    /** {"collection_identifier"} in; the collection out, or null for an unknown one. */
    fun get(someParameters: JSONObject): JSONObject?
    {
        return findCollection(collections, someParameters.getString("collection_identifier"))
    }

    /** {"collection_identifier", "collection_values": {"id", "items"}} in; the updated collection out. */
    fun set(someParameters: JSONObject): JSONObject?
    {
        val theCollection = get(someParameters) ?: return null
        val theItems = theCollection.getJSONArray("items")
        val theSentItems = someParameters.getJSONObject("collection_values").getJSONArray("items")
        for (i in 0 until theSentItems.length())
        {
            val theSent = theSentItems.getJSONObject(i)
            val theIndex = indexOf(theItems, theSent.getString("id"))
            if (theIndex < 0) continue
            val theItem = theItems.getJSONObject(theIndex)
            if (theSent.optBoolean("deleted")) theItems.remove(theIndex) else update(theItem, theSent)
            theItem.optJSONObject("alert")?.let { messages.add(Pair("_show_user_alert_notification", it)) }
        }
        // A queued update is written out when delivered, with the latest values, so one is enough.
        val theUpdate = Pair("settings_collection_did_update", theCollection)
        if (theUpdate !in messages) messages.add(theUpdate)
        return theCollection
    }

    fun subscribe(aMessage: String)
    {
        subscriptions.add(aMessage)
    }

    fun unsubscribe(aMessage: String)
    {
        subscriptions.remove(aMessage)
    }

    /** Delivers the queued messages whose name has a subscription; the others are dropped. */
    fun runEventLoopOnce()
    {
        val theMessages = ArrayList(messages)
        messages.clear()
        for ((theName, thePayload) in theMessages)
        {
            if (theName in subscriptions) NotificationsCenter.receiveMessageFromJNI(theName, thePayload.toString())
        }
    }

    // A sent item without a value (an emptied field) is unset. A reorderable list takes the sent
    // order of its options; a sent option may be deleted or carry its optional item.
    private fun update(anItem: JSONObject, aSent: JSONObject)
    {
        if (aSent.has("value")) anItem.put("value", aSent.get("value")) else if (!aSent.has("values")) anItem.remove("value")
        val theSentOptions = aSent.optJSONArray("values") ?: return
        val theOptions = anItem.getJSONArray("values")
        val theOrder = if (anItem.optString("reorder_mode") == "reorderable") theSentOptions else theOptions
        val theNewOptions = JSONArray()
        for (i in 0 until theOrder.length())
        {
            val theID = theOrder.getJSONObject(i).getString("id")
            val theOption = theOptions.getJSONObject(indexOf(theOptions, theID))
            val theSentIndex = indexOf(theSentOptions, theID)
            val theSentOption = if (theSentIndex < 0) JSONObject() else theSentOptions.getJSONObject(theSentIndex)
            if (theSentOption.optBoolean("deleted")) continue
            theSentOption.optJSONObject("optionalItem")?.let { update(theOption.getJSONObject("optionalItem"), it) }
            theNewOptions.put(theOption)
        }
        anItem.put("values", theNewOptions)
    }

    private fun indexOf(someItems: JSONArray, anID: String): Int
    {
        for (i in 0 until someItems.length()) if (someItems.getJSONObject(i).optString("id") == anID) return i
        return -1
    }

    private fun findCollection(someItems: JSONArray, anID: String): JSONObject?
    {
        for (i in 0 until someItems.length())
        {
            val theItem = someItems.getJSONObject(i)
            val theSubItems = theItem.optJSONArray("items") ?: continue
            if (theItem.getString("id") == anID) return theItem
            findCollection(theSubItems, anID)?.let { return it }
        }
        return null
    }
}

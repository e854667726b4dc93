package com.valvavel.diveplanner.headlessinterface

import com.valvavel.diveplanner.utility.LayoutUtilities

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a setting item executing an action
 */
class SettingItemAction : SettingItem {

    /**
     * Represents the different possible action layouts
     */
    enum class ACTION_LAYOUT {
        FULL_ROW, INFO_BUTTON, FULL_ROW_AND_INFO_BUTTON, DISCLOSE
    }

    /**
     * Native names matching the ACTION_LAYOUT enum
     */
    object ActionLayoutNames {
        /**
         * Order must match ACTION_LAYOUT, because the decoded position indexes
         * ACTION_LAYOUT.values().
         */
        val names: Array<String> = arrayOf("full_row", "info_button", "full_row_and_info_button", "disclose")
    }

    /**
     * Action delegate, when using the abstract class instead of JSON
     */
    private var actionDelegate: (() -> Unit)? = null

    /**
     * Secondary image action
     */
    private var secondaryActionDelegate: (() -> Unit)? = null

    private var actionMode: ACTION_LAYOUT = ACTION_LAYOUT.FULL_ROW
    private var action: String? = null
    private var payload: JSONObject? = null
    private var information: String? = null
    private var showDiscloseIndicator: Boolean = false
    private var disableYellowTint = false

    /**
     * Constructs an empty item
     */
    constructor() : super()

    /**
     * Constructs an item triggering a named action
     */
    constructor(
        anIdentifier: String,
        aLabel: String,
        anIcon: String?,
        anAction: String?,
        somePayload: JSONObject? = null
    ) : super() {
        setItemIdentifier(anIdentifier)
        setItemPrimaryLabel(aLabel)
        affectImage(anIcon)
        action = anAction
        payload = somePayload
    }

    /**
     * A null icon leaves the current image unchanged.
     */
    private fun affectImage(anImageIdentifier: String?) {
        anImageIdentifier?.let {
            val imageItem =
                SettingImage().apply { setImageIdentifier(anImageIdentifier) }
            image = imageItem
        }
    }

    /**
     * Constructs an item invoking a listener
     */
    constructor(
        anIdentifier: String,
        aLabel: String,
        anIcon: String?,
        aListener: () -> Unit,
        mustDisableActionTint: Boolean = false
    ) : super() {
        setItemIdentifier(anIdentifier)
        setItemPrimaryLabel(aLabel)
        affectImage(anIcon)
        actionDelegate = aListener
        disableYellowTint = mustDisableActionTint
    }

    /**
     * Sets the action layout preferences
     */
    fun setActionLayout(aLayoutMode: ACTION_LAYOUT) {
        actionMode = aLayoutMode
    }

    /**
     * Sets the secondary action callback when using the abstract class
     */
    fun setSecondaryAction(aListener: () -> Unit) {
        secondaryActionDelegate = aListener
    }

    fun hasPrimaryAction(): Boolean {
        // True for either a named action or a listener.
        return (action != null) || (actionDelegate != null)
    }

    /**
     * Returns the action name
     */
    fun getActionName(): String? {
        return action
    }

    /**
     * Returns the action payload, if any
     */
    fun getActionPayload(): JSONObject? {
        return payload
    }

    /**
     * Returns the information string to display, if any
     */
    fun getInformationString(): String? {
        return information
    }

    /**
     * Informs of the presence of information
     */
    fun hasInformation(): Boolean {
        return (actionMode == ACTION_LAYOUT.INFO_BUTTON)
                || (actionMode == ACTION_LAYOUT.FULL_ROW_AND_INFO_BUTTON)
    }

    /**
     * Configures the disclose indicator visibility
     */
    fun setShowDiscloseIndicator(flag: Boolean) {
        showDiscloseIndicator = flag
    }

    /**
     * Checks whether the disclose indicator is shown; always true in DISCLOSE layout mode
     */
    fun getShowDiscloseIndicator(): Boolean {
        // DISCLOSE layout shows the indicator whatever the flag says.
        return showDiscloseIndicator || (actionMode == ACTION_LAYOUT.DISCLOSE)
    }

    fun setDisableActionTint(flag: Boolean) {
        disableYellowTint = flag
    }

    fun getDisableActionTint(): Boolean {
        // DISCLOSE layout disables the tint whatever the flag says.
        return disableYellowTint || (actionMode == ACTION_LAYOUT.DISCLOSE)
    }

    /**
     * Sets setting properties from a JSONObject via parent class
     */
    @Throws(JSONException::class)
    override fun fromRepresentation(aRepresentation: JSONObject) {

        val aLayout = decodeEnum(aRepresentation, "action_layout", ActionLayoutNames.names)
        actionMode = ACTION_LAYOUT.values()[aLayout]

        // optString returns an empty string when a key is absent, so after parsing action is never
        // null and hasPrimaryAction is true. Information stays null when absent.
        action = aRepresentation.optString("action_name")
        // Null when "action_payload" is absent or not an object.
        payload = aRepresentation.optJSONObject("action_payload")
        this.information = aRepresentation.getStringOrNull("information")

        super.fromRepresentation(aRepresentation)
    }

    /**
     * Triggers the action via delegate or by notifying observers
     */
    fun performAction() {
        // A listener takes precedence. Observers are notified only when no listener is set.
        actionDelegate?.invoke() ?: kotlin.run {
            setChanged()
            notifyObservers()
        }
    }

    /**
     * Performs the secondary (preferably information) action via delegate
     * If the delegate doesn't exist, prints out the information String prop
     */
    fun performSecondaryAction() {
        // The toast shows only when no secondary listener is set and information is non-null.
        secondaryActionDelegate?.invoke() ?: kotlin.run {
            information?.let {
                LayoutUtilities.displayToast(it)
            }
        }
    }
}

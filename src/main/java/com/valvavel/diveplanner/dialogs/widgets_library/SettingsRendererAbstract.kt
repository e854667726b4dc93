/*
 * Builds Android view rows for settings items and whole setting collections, inflating row layouts
 * and wiring listeners that write user input back into the items. renderItem is the main entry
 * point: it either builds a summary row that calls pushDisclosableItem when tapped, or hands off
 * to renderItemLayout, which picks a row builder by the item's setting type. It then adds a delete
 * widget and an invalid-state background, records the row under the item's identifier in the
 * caller's map, and appends it to the target layout. Navigation goes through
 * pushSettingsCollection and pushDisclosableItem, which do nothing here unless overridden. Boolean
 * items with interactive siblings are queued in itemsToUpdate while rendering, and
 * updateCollection must run afterwards to notify them and empty the queue.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.jmedeisis.draglinearlayout.DragLinearLayout
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.headlessinterface.SettingImage
import com.valvavel.diveplanner.headlessinterface.SettingItem
import com.valvavel.diveplanner.headlessinterface.SettingItemAbstract
import com.valvavel.diveplanner.headlessinterface.SettingItemAction
import com.valvavel.diveplanner.headlessinterface.SettingItemBoolean
import com.valvavel.diveplanner.headlessinterface.SettingItemEditText
import com.valvavel.diveplanner.headlessinterface.SettingItemMultiEditText
import com.valvavel.diveplanner.headlessinterface.SettingItemStatus
import com.valvavel.diveplanner.headlessinterface.SettingItemValueList
import com.valvavel.diveplanner.headlessinterface.SettingOption
import com.valvavel.diveplanner.headlessinterface.SettingsCollection
import com.valvavel.diveplanner.utility.ActivityHandler
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

import java.text.SimpleDateFormat
import java.util.Date

abstract class SettingsRendererAbstract {
    protected var parentDialog: NavigationController? = null
    /**
     * Set by edit-text rows when their field gains focus and reset to null when it loses focus, so
     * outside code can find the field currently being edited.
     */
    var lastFocusedField: EditText? = null
    /**
     * Both the activity and context are obtained from ActivityHandler.requireActivity() when the
     * renderer is constructed, and the inflater belongs to that activity, so every row is inflated
     * against it.
     */
    private val activity: Activity = ActivityHandler.requireActivity()
    private val inflater: LayoutInflater = activity.getLayoutInflater()
    protected val context: Activity = ActivityHandler.requireActivity()
    /**
     * Filled by renderItemLayout with boolean items that have interactive siblings;
     * updateCollection notifies and clears it, so items rendered after the last call wait for the
     * next one.
     */
    protected val itemsToUpdate: ArrayList<SettingItem> = ArrayList()
    protected var hasRenderedItem: Boolean = false

    /**
     * Called when a collection's section row is tapped; empty here, so the tap has no effect
     * unless a subclass overrides it.
     */
    open fun pushSettingsCollection(someSettings: SettingsCollection) {}
 /**
  * Called when a disclosable item row or a disclosure-style value list row is tapped; empty unless
  * overridden.
  */
 open fun pushDisclosableItem(someSetting: SettingItem) {}


 /**
  * Builds a generic row through getRowWithOptions, then binds the switch to the item's value only
  * when a switch is requested and the item is a SettingItem; otherwise the switch is left unbound.
  */
 fun getSettingRowWithOptions(anItem: SettingItemAbstract?, aLabel: String?, hasSwitch: Boolean, hasCheckMark: Boolean, hasDisclose: Boolean): LinearLayout {
     val row = getRowWithOptions(anItem?.itemImage, aLabel, hasSwitch, hasCheckMark, hasDisclose)

     if (hasSwitch && anItem != null && anItem is SettingItem)
         bindSettingWithSwitch(anItem, row)

     return row
 }


 /**
  * Shows a read-only value beside the labels. The item's value is cast to String, so a value of
  * any other type throws ClassCastException here.
  */
 fun getNonEditableTextRow(anItem: SettingItem): LinearLayout {

     val row = inflater.inflate(R.layout.hdui_settings_row_text_horizontal, null) as LinearLayout
     val valueLabel = row.findViewById<TextView>(R.id.value)
     val textValue = anItem.getSettingValue() as String
     assignTextToTextViewInLayout(row, R.id.setting_label_primary, anItem.itemPrimaryLabel)
     assignTextToTextViewInLayout(row, R.id.setting_label_secondary, anItem.itemSecondaryLabel)
     assignTextToTextViewInLayout(row, R.id.setting_label_subtitle, anItem.itemSubtitle)
     valueLabel.setText(textValue)

     return row
 }


 /**
  * Uses a plain row without switch, checkmark or disclosure, then shows the activity spinner only
  * while the item reports isActive; GONE otherwise removes the spinner's space from the row.
  */
 fun getStatusRowWithOptions(anItem: SettingItemStatus, aLabel: String?): LinearLayout {

     val row = getSettingRowWithOptions(anItem, aLabel, false, false, false)
     val progressView = row.findViewById<ProgressBar>(R.id.setting_activity_widget)

     if (anItem.isActive)
         progressView.visibility = View.VISIBLE
     else
         progressView.visibility = View.GONE

     return row
 }


 /**
  * NUMBER gets its own row layout; every other input type, including ATC_FLIGHTPLAN_NUMBERS, uses
  * the text row layout.
  */
 private fun getLayoutForEditMode(aMode: SettingItemEditText.INPUT_TYPE): Int {
     return when (aMode) {
         SettingItemEditText.INPUT_TYPE.NUMBER -> R.layout.hdui_edit_number_row
         else -> R.layout.hdui_edit_text_row
     }
 }


 /**
  * Builds an editable row whose text is written back to the item in two places: on every editor
  * action and when focus leaves the field. Invalid state is shown by the invalid text colour and
  * background, applied at build time and after a focus-loss commit, and reset to the normal
  * colours when the field gains focus again.
  */
 fun getEditTextRow(anItem: SettingItemEditText): LinearLayout {
     val inputType: SettingItemEditText.INPUT_TYPE = anItem.inputType
     val layoutID: Int = getLayoutForEditMode(inputType)
     val row: LinearLayout = inflater.inflate(layoutID, null) as LinearLayout
     val label: TextView = row.findViewById(R.id.setting_label_primary)
     val valueLabel: EditText = row.findViewById(R.id.setting_edit_value)
     val primaryLabel = anItem.itemPrimaryLabel
     var informationText: String? = anItem.informationString
     assignTextToTextView(label, primaryLabel)
     assignTextToTextViewInLayout(row, R.id.setting_label_secondary, anItem.itemSecondaryLabel)
     assignTextToTextViewInLayout(row, R.id.setting_label_subtitle, anItem.itemSubtitle)
     valueLabel.setText(anItem.getValueAsString())
     valueLabel.setHint(anItem.placeholderString)
     // Both numeric modes switch the keyboard to digits and right-align the value, even though
     // ATC_FLIGHTPLAN_NUMBERS still uses the text row layout chosen above.
     if (inputType == SettingItemEditText.INPUT_TYPE.NUMBER || inputType == SettingItemEditText.INPUT_TYPE.ATC_FLIGHTPLAN_NUMBERS) {
         valueLabel.setInputType(InputType.TYPE_CLASS_NUMBER)
         valueLabel.setGravity(Gravity.END)
     }
     // The info button is shown only when the item has information text and the inflated layout
     // contains the button; tapping it shows that text as a toast.
     if (informationText != null) {
         val infoButton: ImageView? = row.findViewById(R.id.setting_info_button)
         if (infoButton != null) {
             infoButton.visibility = View.VISIBLE
             infoButton.setOnClickListener(View.OnClickListener { v: View? -> AlertDialogManager.showToast(informationText!!) })
         }
     }
     if (!anItem.isValid()) {
         valueLabel.setTextColor(LayoutUtilities.getColorByID(R.color.hdui_text_invalid))
         row.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background_invalid))
     }
     // Returns true only for IME_ACTION_DONE, consuming that action after ending editing; other
     // actions are left to default handling, but the current text is stored into the item in every
     // case.
     valueLabel.setOnEditorActionListener { aView: TextView, anActionID: Int, anEvent: KeyEvent? ->
         var ret = false
         val modValue = aView.getText().toString()
         if (anActionID == EditorInfo.IME_ACTION_DONE) {
             LayoutUtilities.endEditingField(valueLabel)
             ret = true
         }
         anItem.setValueFromString(modValue)
         ret
     }
     // On focus loss the typed text is committed and validity rechecked; a now-valid value does
     // not remove earlier invalid colouring here, since the reset happens on the next focus gain.
     valueLabel.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
         if (!hasFocus) {
             val value = valueLabel.getText()
             if (value != null) {
                 anItem.setValueFromString(value.toString())
                 if (!anItem.isValid()) {
                     valueLabel.setTextColor(LayoutUtilities.getColorByID(R.color.hdui_text_invalid))
                     row.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background_invalid))
                 }
             }
             LayoutUtilities.endEditingField(valueLabel)
             lastFocusedField = null
         } else {
             // Remembers the focused field for outside code and restores the normal colours while
             // the user types.
             lastFocusedField = view as EditText?
             valueLabel.setTextColor(LayoutUtilities.getColorByID(R.color.white))
             row.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_row_background))
         }
     }
     return row
 }


 /**
  * Action rows tint the image and, when there is a primary action, the label with the action
  * colour; if the row shows a disclosure indicator or tinting is disabled, white is used instead.
  */
 fun getActionRowWithOptions(anItem: SettingItemAction): LinearLayout {

     val hasDisclose = anItem.getShowDiscloseIndicator()
     val row = getSettingRowWithOptions(anItem, anItem.itemPrimaryLabel, false, false, hasDisclose)
     val image = anItem.itemImage
     var tintColor: Int = LayoutUtilities.getColorByID(R.color.hdui_action_color)
     assignTextToTextViewInLayout(row, R.id.setting_label_secondary, anItem.itemSecondaryLabel)
     if (hasDisclose || anItem.getDisableActionTint())
         tintColor = LayoutUtilities.getColorByID(R.color.white)
     // Colour-sample images are left untinted so the sample keeps its own colour.
     if (image != null && !image.isColorSample()) {
         val imageView = row.findViewById<ImageView>(R.id.setting_image)
         imageView.setColorFilter(tintColor)
     }
     // With a primary action, the info button carries the secondary action and the row click is
     // set below to the primary one; without a primary action, tapping anywhere on the row runs
     // the secondary action.
     if (anItem.hasInformation()) {
         val infoButton = row.findViewById<ImageView>(R.id.setting_info_button)
         infoButton.visibility = View.VISIBLE
         if (anItem.hasPrimaryAction())
             infoButton.setOnClickListener { anItem.performSecondaryAction() }
         else
             row.setOnClickListener { anItem.performSecondaryAction() }
     }
     if (anItem.hasPrimaryAction()) {
         val label = row.findViewById<TextView>(R.id.setting_label_primary)
         label.setTextColor(tintColor)
         row.setOnClickListener { anItem.performAction() }
     }
     return row
 }

 /**
  * This method gets a collection of UI elements setup in a layout (list row kind of thing),
  * each with a given optional property
  */
 fun getRowWithOptions(anImage: SettingImage?, aLabel: String?, hasSwitch: Boolean, hasCheckMark: Boolean, hasDisclose: Boolean): LinearLayout {

     // Inflates the shared setting row; unrequested parts are set GONE so they take no space,
     // while requested parts keep the visibility defined in the layout.
     val layout: LinearLayout = inflater.inflate(R.layout.hdui_setting_row, null) as LinearLayout
     val imageView: ImageView = layout.findViewById(R.id.setting_image)
     val label: TextView = layout.findViewById(R.id.setting_label_primary)
     val switch: Switch = layout.findViewById(R.id.setting_switch)
     val checkMark: ImageView = layout.findViewById(R.id.setting_checkmark)
     val disclose: TextView = layout.findViewById(R.id.setting_disclose)

     if (anImage != null) {
         anImage.affectToImageView(imageView)
     } else {
         imageView.visibility = View.GONE
     }

     // A null label becomes empty text, but the label view itself stays visible.
     if (aLabel != null)
         label.text = aLabel
     else
         label.text = ""

     if (!hasSwitch) {
         switch.visibility = View.GONE
     }

     if (!hasCheckMark) {
         checkMark.visibility = View.GONE
     }

     if (!hasDisclose) {
         disclose.visibility = View.GONE
     }

     return layout
 }


 /**
  * Menu rows colour the label with the action colour; an image identifier, if given, is wrapped in
  * a new SettingImage before the row is built.
  */
 fun getMenuRow(aLabel: String, anImage: String?, anAction: View.OnClickListener): LinearLayout {

     val color = LayoutUtilities.getColorByID(R.color.hdui_action_color)
     var image: SettingImage? = null
     if (anImage != null) {
         image = SettingImage()
         image.setImageIdentifier(anImage)
     }
     val row = getRowWithOptions(image, aLabel, false, false, false)
     row.setOnClickListener(anAction)

     val label = row.findViewById<TextView>(R.id.setting_label_primary)
     label.setTextColor(color)

     return row
 }


 /**
  * Color.parseColor throws IllegalArgumentException on a malformed colour string before any row is
  * built; MULTIPLY blends the colour with the image's own pixels rather than replacing them.
  */
 fun getMenuRowWithTintedImage(aLabel: String, anImage: String, aColorString: String, anAction: View.OnClickListener): LinearLayout {

     val image = SettingImage()
     val color = Color.parseColor(aColorString)

     image.setImageIdentifier(anImage)

     val row = getRowWithOptions(image, aLabel, false, false, false)
     row.setOnClickListener(anAction)

     val imageView = row.findViewById<ImageView>(R.id.setting_image)
     imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

     return row
 }


 /**
  * Looks the view up by id and delegates; a missing view only logs a warning, so callers can pass
  * ids that some row layouts lack.
  */
 fun assignTextToTextViewInLayout(aLayout: LinearLayout, anID: Int, aText: String?, visibilityIfEmpty: Int = View.GONE) {

     val view = aLayout.findViewById<TextView>(anID)

     if (view != null) {
         assignTextToTextView(view, aText, visibilityIfEmpty)
         return
     }

     Log.w("SettingslayoutRenderer", "Attempt to assign text to a non existing text view")
 }


 /**
  * Non-empty text is shown and made visible; null or empty text clears the view and applies
  * visibilityIfEmpty, which defaults to GONE so the line collapses.
  */
 fun assignTextToTextView (aTextView: TextView, aText: String?, visibilityIfEmpty: Int = View.GONE) {

     if (aText != null && aText.length > 0) {

         var text = aText
         // Text may carry a color after a "|" separator
         if (aText.contains("|")) {
             // Only the first separator splits: for "Depth|#FF0000" the view shows "Depth" in red;
             // for "A|B|#FFF" parseColor receives "B|#FFF", throws, the exception is swallowed,
             // and "A" is shown with its colour unchanged.
             val separatorIndex = aText.indexOf("|")
             text = aText.substring(0, separatorIndex)
             try {
                 val colorHex = aText.substring(separatorIndex + 1, aText.length)
                 val colorInt = Color.parseColor(colorHex)
                 aTextView.setTextColor(colorInt)
             }catch (e: Exception){}
         }
         aTextView.text = text
         aTextView.visibility = View.VISIBLE

     } else {
         aTextView.text = ""
         aTextView.visibility = visibilityIfEmpty
     }
 }


 /**
  * Unlike assignTextToTextView, empty text falls back to a placeholder drawn in the disclosure
  * colour, and with no placeholder the label becomes INVISIBLE, keeping its space. The placeholder
  * colour stays on the view if real text is assigned later.
  */
 private fun assignText(aLayout: LinearLayout, anID: Int, aText: String?, aPlaceHolder: String? = null) {

     val label: TextView = aLayout.findViewById(anID)

     if (aText != null && aText.length > 0) {
         label.text = aText
         label.visibility = View.VISIBLE
     } else if (aPlaceHolder != null) {
         label.setTextColor(LayoutUtilities.getColorByID(R.color.hdui_separator_disclosure_color))
         label.text = aPlaceHolder
         label.visibility = View.VISIBLE
     } else {
         label.text = ""
         label.visibility = View.INVISIBLE
     }
 }


 /**
  * Renders a collection as one disclosure row in the parent list: tapping calls
  * pushSettingsCollection, the row is flagged when the collection is invalid, and it is stored
  * under collectionIdentifier, replacing any earlier row with that key.
  */
 protected fun renderSectionTitleAndDisclose(someSettings: SettingsCollection, someContainer: LinearLayout, layoutsByIdentifier: HashMap<String, LinearLayout>) {

     val sectionLayout = getSettingRowWithOptions(someSettings, someSettings.collectionTitle, false, false, true)

     assignTextToTextViewInLayout(sectionLayout, R.id.setting_label_secondary, someSettings.itemSecondaryLabel)
     assignTextToTextViewInLayout(sectionLayout, R.id.setting_label_subtitle, someSettings.itemSubtitle)

     if (!someSettings.isValid() )
         sectionLayout.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background_invalid))

     someContainer.addView(sectionLayout)
     sectionLayout.setOnClickListener { pushSettingsCollection(someSettings) }
     layoutsByIdentifier.put(someSettings.collectionIdentifier, sectionLayout)
 }


 /**
  * A null or empty label leaves the header label invisible but still sized, since assignText is
  * given no placeholder.
  */
 protected fun makeSectionHeaderWithLabel(aLabel: String?): LinearLayout {
     val sectionHeader = inflater.inflate(R.layout.hdui_section_header, null) as LinearLayout
     assignText(sectionHeader, R.id.section_label, aLabel)
     return sectionHeader
 }


 protected fun makeSectionHeader(someSettings: SettingsCollection): LinearLayout {
     return makeSectionHeaderWithLabel(someSettings.collectionSectionHeader)
 }


 /**
  * Same as the header: a missing footer text leaves an invisible label that still occupies its
  * space.
  */
 protected fun makeSectionFooter(someSettings: SettingsCollection): LinearLayout {
     val sectionFooter = inflater.inflate(R.layout.hdui_section_footer, null) as LinearLayout
     assignText(sectionFooter, R.id.section_label, someSettings.collectionSectionFooter)
     return sectionFooter
 }


 /**
  * Appends a long separator directly to the container; renderItemSeparator below does the same
  * with the short variant.
  */
 protected fun renderSectionSeparator(someContainer: LinearLayout) {
     val separator = inflater.inflate(R.layout.hdui_separator_long, null) as LinearLayout
     someContainer.addView(separator)
 }


 protected fun renderItemSeparator(someContainer: LinearLayout) {
     val separator = inflater.inflate(R.layout.hdui_separator_short, null) as LinearLayout
     someContainer.addView(separator)
 }


 /**
  * Builds a wheel picker showing each option's primary label; wheel indices map one-to-one onto
  * getPossibleValues, so the wheel value goes straight to selectOptionAtIndex. Example: three
  * options give the range 0..2, and with wrapping on, scrolling past 2 returns to 0.
  */
 private fun renderOptionsPicker(anItem: SettingItemValueList): LinearLayout {
     val options = anItem.getPossibleValues()
     val layout = inflater.inflate(R.layout.hdui_value_picker_selector, null) as LinearLayout
     val label = layout.findViewById<TextView>(R.id.picker_label)
     val optionsPicker = layout.findViewById<NumberPicker>(R.id.number_picker)
     val choiceArray: Array<String?> = arrayOfNulls(options.size)
     for ((key, option) in options.withIndex() ) {
         choiceArray[key] = option.itemPrimaryLabel
     }
     val selectedIndex = anItem.getSelectedOptionIndex()

     layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
     assignTextIfAnyOrHide(label, anItem.itemPrimaryLabel)
     optionsPicker.minValue = 0
     optionsPicker.maxValue = options.size - 1
     optionsPicker.wrapSelectorWheel = true
     optionsPicker.setDisplayedValues(choiceArray);
     // A negative selected index leaves the wheel at 0 without selecting anything in the item.
     if (selectedIndex >= 0)
         optionsPicker.value = selectedIndex
     // Each wheel change immediately selects the shown index in the item.
     optionsPicker.setOnValueChangedListener { numberPicker: NumberPicker, i: Int, i1: Int -> anItem.selectOptionAtIndex(optionsPicker.value) }

     return layout
 }


 /**
  * Compact form of a value list: a disclosure row showing the current value description, or the
  * localized kChoosePlaceholder when there is none; tapping calls pushDisclosableItem.
  */
 private fun renderOptionsDiscloseable(anItem: SettingItemValueList): LinearLayout {
     val row = getSettingRowWithOptions(null, anItem.itemPrimaryLabel, false, false, true)
     assignText(row, R.id.setting_label_secondary, anItem.getValueDescription(), Localize.get("kChoosePlaceholder"))
     row.setOnClickListener { pushDisclosableItem(anItem) }
     return row
 }


 /**
  * Lists each option as a row in a vertical container; a DragLinearLayout is used when the item
  * can be reordered, because buildOptionRow casts the parent to that type to install drag handles.
  * Checkmarks are set only after all rows exist, since updateSelectedOptions walks the children by
  * index.
  */
 protected fun renderOptionsVertical(anItem: SettingItemValueList, layoutsByIdentifier: HashMap<String, LinearLayout>): LinearLayout {
     val options = anItem.getPossibleValues()
     val layout: LinearLayout
     if (anItem.canReorder()) layout = DragLinearLayout(this.context) else layout = LinearLayout(this.context)
     layout.setOrientation(LinearLayout.VERTICAL)
     layout.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

     for (item in options) buildOptionRow(anItem, item, layout, layoutsByIdentifier)

     updateSelectedOptions(anItem, layout)
     return layout
 }


 /**
  * Horizontal lists are built entirely by SettingImageCollection.
  */
 private fun renderOptionsHorizontal(anItem: SettingItemValueList): LinearLayout {
     return SettingImageCollection(anItem, true).getLayout()
 }

 /**
  * [anItem] the setting of type value list
  */
 private fun onOptionSelected(anItem: SettingItemValueList, anOption: SettingOption, aParentLayout: LinearLayout) {
     if (anItem.isMultiSelect() && anItem.isOptionSelected(anOption))
         anItem.deselectOption(anOption)
     else
         anItem.selectOption(anOption)

     updateSelectedOptions(anItem, aParentLayout)
 }

 /**
  * [anItem] the setting of type value list
  */
 private fun updateSelectedOptions(anItem: SettingItemValueList, aParentLayout: LinearLayout) {

     // Relies on child i of the parent being the row for option i, so the container must hold only
     // option rows in option order; every child must be a LinearLayout or the cast throws.
     val optionCount = aParentLayout.childCount

     for (i in 0 until optionCount) {
         val option = aParentLayout.getChildAt(i) as LinearLayout

         setCheckmarkState(option, anItem.isOptionSelectedAtIndex(i))
     }
 }


 /**
  * GONE hides the checkmark without reserving its space.
  */
 private fun setCheckmarkState(aRow: LinearLayout, aState: Boolean) {

     val check = aRow.findViewById<ImageView>(R.id.setting_checkmark)

     if (aState)
         check.visibility = View.VISIBLE
     else
         check.visibility = View.GONE

 }


 /**
  * Builds one option row, adds it to the parent, then attaches extras: drag handle when
  * reorderable, a nested setting rendered into the accessory area through renderItem (which also
  * records it in layoutsByIdentifier), a delete button, and a tap handler when the list is
  * selectable.
  */
 private fun buildOptionRow(anItem: SettingItemValueList, anOption: SettingOption, aParentLayout: LinearLayout, layoutsByIdentifier: HashMap<String, LinearLayout>) {

     val row = getRowWithOptions(anOption.itemImage, anOption.itemPrimaryLabel, false, false, false)
     val optionalSetting = anOption.getOptionalSettingItem()
     assignTextToTextViewInLayout(row, R.id.setting_label_secondary, anOption.itemSecondaryLabel)
     assignTextToTextViewInLayout(row, R.id.setting_label_subtitle, anOption.itemSubtitle)

     // The row is added first so it is already a child of the parent when setViewDraggable
     // registers it.
     aParentLayout.addView(row)

     if (anItem.canReorder()) {
         val dragLayout = aParentLayout as DragLinearLayout
         val dragImage = row.findViewById<ImageView>(R.id.setting_drag_handle)

         dragImage.visibility = View.VISIBLE
         dragLayout.setViewDraggable(row, dragImage)
         // The swap listener is set again for every row with the same effect; the swapped
         // positions are forwarded so the item's value order follows the dragged views.
         dragLayout.setOnViewSwapListener { dragView: View?, firstPosition: Int, view: View?, secondPosition: Int -> anItem.swapValues(firstPosition, secondPosition) }
     }

     if (optionalSetting != null) {
         val accessoryLayout = row.findViewById<LinearLayout>(R.id.accessory_layout)
         renderItem(optionalSetting, accessoryLayout, layoutsByIdentifier)
         anOption.setOptionalSettingItemLayout(accessoryLayout)
         // The option receives its accessory layout first and then the current selection state, so
         // it has a layout to act on when notified.
         anOption.onOptionSelectionChanged(anItem.isOptionSelected(anOption))
     }

     if (anOption.deletable) {
         // Inflated with the parent only for layout parameters (not attached), then inserted at
         // index 0 of the row's inner row_layout so the delete button sits before the content.
         val deleteView = inflater.inflate(R.layout.hdui_table_row_widget, aParentLayout, false)
         val deleteLayout = deleteView as LinearLayout
         val rowLayout = row.findViewById<LinearLayout>(R.id.row_layout)

         val deleteImage = deleteLayout.findViewById<ImageView>(R.id.delete_button)
         LayoutUtilities.affectImage("row_delete", deleteImage)
         deleteImage.setOnClickListener { anItem.requestDeleteOption(anOption) }
         rowLayout.addView(deleteLayout, 0)
     }

     if (anItem.isSelectable()) {
         row.setOnClickListener {
             onOptionSelected(anItem, anOption, aParentLayout)
         }
     }
 }


 /**
  * Unlike the other helpers, empty text only hides the label; any text already in it is left as
  * is.
  */
 private fun assignTextIfAnyOrHide(aLabel: TextView, aText: String?) {

     if (aText != null && aText.length > 0) {
         aLabel.text = aText
     } else {
         aLabel.visibility = View.GONE
     }
 }


 /**
  * The item's value must be a string in the pattern yyyy-MM-dd'T'HH:mm:ss'Z', or parse throws
  * ParseException. The same formatter writes picker changes back, so the value stays in one
  * format.
  */
 private fun renderDatePicker(anItem: SettingItem): LinearLayout {
     val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
     val selectedDate = format.parse(anItem.getSettingValue() as String)
     val layout = inflater.inflate(R.layout.hdui_date_time_selector, null) as LinearLayout
     val label = layout.findViewById<TextView>(R.id.picker_label)
     val dateTimePicker = layout.findViewById<SingleDateAndTimePicker>(R.id.date_time_picker)

     assignTextIfAnyOrHide(label, anItem.itemPrimaryLabel)
     // Each date change is formatted with that pattern and stored as the item's value.
     dateTimePicker.addOnDateChangedListener(SingleDateAndTimePicker.OnDateChangedListener { aDisplayed: String?, aDate: Date ->
         anItem.setSettingValue(format.format(aDate))
     })
     dateTimePicker.setDefaultDate(selectedDate)

     return layout
 }

 /**
  * Renders a setting item within the provided layout
  * [targetLayout] the layout where we want to display this item ( all setting items are
  *    wrapped in linearlayout ( this can be for exemple a row layout or a section layout ).
  * [layoutsByIdentifier] this collection is filled if any item is identifiable by its identifier
  */
 protected fun renderItem(anItem: SettingItem, targetLayout: LinearLayout, layoutsByIdentifier:HashMap<String, LinearLayout>): LinearLayout? {

     var itemLayout: LinearLayout?

     if (anItem.getDisclosable()) {
         // A disabled disclosable item shows no disclosure indicator and gets no tap listener, but
         // still shows its summary.
         val isDisclosing = !anItem.getDisabled()
         val valueDescription = anItem.getValueDescription()
         itemLayout = getRowWithOptions(anItem.itemImage, anItem.itemPrimaryLabel, false, false, isDisclosing)

         // The value description takes priority; when it is null or empty, itemSecondaryLabel is
         // shown instead.
         if (valueDescription != null && valueDescription.length > 0)
             assignTextToTextViewInLayout(itemLayout, R.id.setting_label_secondary, valueDescription)
         else
             assignTextToTextViewInLayout(itemLayout, R.id.setting_label_secondary, anItem.itemSecondaryLabel)

         assignTextToTextViewInLayout(itemLayout, R.id.setting_label_subtitle, anItem.itemSubtitle)

         if (isDisclosing)
             itemLayout.setOnClickListener { pushDisclosableItem(anItem) }

     } else {
         itemLayout = renderItemLayout(anItem, layoutsByIdentifier)
     }

     // A null layout comes from setting types renderItemLayout does not handle; such items are
     // only logged and nothing is added or recorded.
     if (itemLayout != null) {
         if (anItem.deletable) {
             val deleteView = inflater.inflate(R.layout.hdui_table_row_widget, itemLayout, false)
             val deleteLayout = deleteView as LinearLayout
             val deleteImage = deleteLayout.findViewById<ImageView>(R.id.delete_button)
             val rowLayout = itemLayout.findViewById<View>(R.id.row_layout) as LinearLayout?

             LayoutUtilities.affectImage("row_delete", deleteImage)
             deleteImage.setOnClickListener { anItem.requestDelete() }

             // When the item layout has no row_layout view, the delete widget goes to the start of
             // the item layout itself.
             if (rowLayout != null)
                 rowLayout.addView(deleteLayout, 0)
             else
                itemLayout.addView(deleteLayout, 0)
         }

         if (!anItem.isValid()) {
             itemLayout.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background_invalid))
         }

         // The map keeps one row per identifier, so a later item with the same identifier replaces
         // the earlier entry; nested items rendered inside value lists go into the same map.
         layoutsByIdentifier.put(anItem.itemIdentifier, itemLayout)
         targetLayout.addView(itemLayout)

     }else {
         Log.e("SettingsRenderer", "Setting item did not instanciate any layout")
     }

     return itemLayout
 }


 /**
  * Create a layout for the provided settings item
  * [layoutsByIdentifier] should store the item row layout if provided
  */
 protected fun renderItemLayout(anItem: SettingItem, layoutsByIdentifier: HashMap<String, LinearLayout>): LinearLayout? {

     // Chooses a builder by setting type; the casts assume the item's class matches its reported
     // type, and a mismatch throws ClassCastException.
     var row: LinearLayout?

     when(anItem.getSettingType()){

         SettingItem.TYPE.NON_EDITABLE_TEXT -> {
             row = getNonEditableTextRow(anItem)
         }

         SettingItem.TYPE.BOOLEAN -> {
             val itemBoolean = anItem as SettingItemBoolean
             val hasCheckMark = itemBoolean.useCheckmarks
             // Exactly one of switch and checkmark is requested, depending on useCheckmarks.
             row = getSettingRowWithOptions(itemBoolean, anItem.itemPrimaryLabel, !hasCheckMark, hasCheckMark, false)

             if (hasCheckMark) {
                 setCheckmarkState(row!!, itemBoolean.getSelected())
                 // A tap toggles the item and redraws the checkmark from the item's new state
                 // rather than inverting the view.
                 row!!.setOnClickListener {
                     itemBoolean.toggle()
                     setCheckmarkState(it as LinearLayout, itemBoolean.getSelected())
                 }
             }

             // The item gets the shared identifier map and is queued for onRenderingDidComplete in
             // updateCollection, by which time rows of items rendered after it are also in the
             // map.
             if (itemBoolean.hasInteractiveSiblings()) {

                 itemBoolean.setLayoutsByIdentifierList(layoutsByIdentifier)
                 this.itemsToUpdate.add(anItem)
             }

         }

         SettingItem.TYPE.STATUS -> {
             row = getStatusRowWithOptions(anItem as SettingItemStatus, anItem.itemPrimaryLabel )
         }

         SettingItem.TYPE.ACTION_BUTTON -> {
             row = getActionRowWithOptions(anItem as SettingItemAction)
         }

         SettingItem.TYPE.VALUES_LIST -> {
             val itemValueList = anItem as SettingItemValueList

             // Picker takes precedence over horizontal; the vertical list is the fallback.
             row = if (itemValueList.isPicker()) {
                 renderOptionsPicker(itemValueList)

             }else if(itemValueList.isHorizontal()){
                 renderOptionsHorizontal(itemValueList)

             } else {
                 renderOptionsVertical(itemValueList, layoutsByIdentifier)
             }
         }

         SettingItem.TYPE.DATE -> {
             row = renderDatePicker(anItem)
         }

         SettingItem.TYPE.EDITABLE_TEXT -> {
             val itemEditText = anItem as SettingItemEditText
             row = getEditTextRow(itemEditText)
         }

         SettingItem.TYPE.EDITABLE_MULTI_TEXT -> {
             val itemEditMultiText = anItem as SettingItemMultiEditText
             // Multi-text items build their own editor row.
             row = itemEditMultiText.buildEditorRow()
         }
         else -> {
             row = null
         }
     }
     return row
 }


 /**
  * A disabled setting gets a disabled switch. A non-Boolean value is logged and leaves the switch
  * in its layout default, yet the listener is still attached and writes a Boolean on change.
  */
 private fun bindSettingWithSwitch(aSetting: SettingItem, aLayout: LinearLayout) {

     val valueSwitch: Switch = aLayout.findViewById(R.id.setting_switch)
     val switchValue = aSetting.getSettingValue()

     if (aSetting.getDisabled())
        valueSwitch.isEnabled = false

     if (switchValue != null) {

         if (switchValue is Boolean) {
             valueSwitch.isChecked = switchValue == true
         } else {
             Log.e("SettingsLayoutRenderer", "Attempt to bind wrong value type")
         }
     }

     // Attached after the initial isChecked assignment, so setting the starting state does not
     // write back to the item.
     valueSwitch.setOnCheckedChangeListener({ button, enabled ->
         aSetting.setSettingValue(valueSwitch.isChecked)
     })

 }

 /**
  * Call after rendering a collection: each queued item is notified once and the queue is cleared,
  * so a second call does nothing until more items are rendered. The parameters are not used here.
  */
 open fun updateCollection(someSettings: SettingsCollection, someContainer: LinearLayout) {

     for (item in this.itemsToUpdate) {
         item.onRenderingDidComplete()
     }
     this.itemsToUpdate.clear()
 }
}

package com.valvavel.diveplanner.dialogs.widgets_library

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.utility.ActivityHandler
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

class TextInputDialog(aLabel: String, aCurrentValue: String?, aHint: String?, aDelegate: TextInputDelegate?): DialogFragment()
{
	//*******************
	// Local variables
	//*******************

	private val inputDialog: LinearLayout
	private val delegate: TextInputDelegate?
	private val inputText: EditText

	// INITIALISER
	init {
		// Create a view
		val inflater = LayoutUtilities.layoutInflater
		// The view is inflated at construction, so the fields exist before values are set and
		// before onCreateDialog runs.
		inputDialog = inflater.inflate(R.layout.hdui_text_input_dialog, null) as LinearLayout

		delegate = aDelegate

		// Populate values
		val label = inputDialog.findViewById<TextView>(R.id.dialog_label)
		inputText = inputDialog.findViewById(R.id.input_field)

		label.setText(aLabel)
		// A null current value leaves the field empty.
		if (aCurrentValue != null)
			inputText.setText(aCurrentValue)
		else
			inputText.setText("")

		if (aHint != null)
			inputText.setHint(aHint)

		// Bind events
		// This makes the "ok/done" button on the keyboard end editing
		inputText.setOnEditorActionListener { aView, aKeyID, aKeyEvent ->
			if ((aKeyID == EditorInfo.IME_ACTION_DONE))
			{
				// Returning true consumes the Done action so the keyboard does not handle it
				// further.
				LayoutUtilities.endEditingField(inputText)
				return@setOnEditorActionListener true
			}
			else
				return@setOnEditorActionListener false
		}
		// This ensures that if we have only one input field
		// then the user can still end editing, even without a 'done' key on the keyboard
		inputText.setOnFocusChangeListener { aView, hasFocus ->
			if (hasFocus == false)
				LayoutUtilities.endEditingField(inputText)
		}
	}

	//*******************
	// Public methods
	//*******************
	fun isIdentifier(anIdentifier: String) : Boolean
	{
		// Compares against the tag the fragment was shown with. A null tag never matches.
		return (anIdentifier == getTag())
	}

	fun enableCapitalisation(aFlag: Boolean)
	{
		if (aFlag)
			// The flags are distinct bits, so adding them is the same as combining them.
			inputText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
		else
			inputText.setInputType(InputType.TYPE_CLASS_TEXT)
	}

	//*******************
	// Inherited Methods
	//*******************
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
	{
		val builder = AlertDialog.Builder(ActivityHandler.requireActivity(), R.style.HDUIAlertDialogTheme)

		// Only OK notifies the delegate. Cancel just dismisses.
		builder
			.setView(inputDialog)
			.setPositiveButton(Localize.get("ok")) { dialog, which ->
				onConfirmTextEditing()
			}
			.setNegativeButton(Localize.get("cancel"), null)

		// Create the AlertDialog object and return it
		val dialog = builder.create()

		// You can set the width here
		val theWindow = dialog.getWindow()!!
		// The width is fixed at 280 dp and the height follows the content.
		theWindow.setLayout(LayoutUtilities.dpToPxI(280f), ViewGroup.LayoutParams.WRAP_CONTENT)

		return dialog
	}

	//*******************
	// Private methods
	//*******************

	private fun onConfirmTextEditing()
	{
		// Without a delegate, OK only closes the dialog.
		if (delegate != null)
		{
			// Invoke the delegate
			var theValue = inputText.text

			var valueAsString: String = ""
			if (theValue != null)
				valueAsString = theValue.toString()

			delegate.onConfirmTextInput(valueAsString, this)
		}
	}
}

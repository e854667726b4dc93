package com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.utility.LayoutUtilities

// This class is set as the watcher of a text field's change events, as it inherits from TextWatcher.
// It filters the text to the allowed characters and maximum length, and colours the related
// input field according to isValid

// The 3 types of events that can happen when text changes are:
//  onTextChanged - Parameters: The Charsequence s, within which there's a range of length "count" starting at index "start" which have just replaced other text that was of length "before". For example, if "s" was "abcdef" and you call s.replace(1, 3, "PQRS"), then onTextChanged() would be called with s being "aPQRSef", start=1, before=3, and count=4 because the first 4 characters (starting at index 1) replaced the previous 3 characters (starting at index 1).
//	beforeTextChanged - Parameters: The Charsequence s, within which there's a range of length "count" starting at index "start" which is about to be replaced by new text of length "after". For example, if "s" is "abcdef" and you call s.replace(1, 3, "PQRS") then beforeTextChanged() would be called with s being "abcdef" again, start=1, count=3, and after=4.
//  afterTextChanged - Parameters: The Editable after is has been changed.

open class TextInputValidator: TextWatcher
{
	//*******************
	// Protected fields
	//*******************
	protected var inputField: EditText? = null

	// Null allows every character. Otherwise only characters in this string are kept.
	protected var charactersAllowed: String? = null

	// Zero or less means there is no length limit.
	protected var maxLength: Int = 0

	//*******************
	// Public Methods
	//*******************
	fun setRelatedInputField(anInput: EditText)
	{
		inputField = anInput
	}

	fun setValidCharacters(someValidCharacters: String?)
	{
		charactersAllowed = someValidCharacters
	}

	fun setMaxStringLength(aMaxLength: Int)
	{
		maxLength = aMaxLength
	}

	open fun getInputType(): Int
	{
		var theInputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
		
		// All-caps mode is forced only when every allowed character is an uppercase A-Z letter,
		// e.g. "ABC" but not "AB1".
		if (charactersAllowed != null)
		{
			// Only upper case letters allowed, so capitalise all characters
			 if (charactersAllowed!!.matches("^[A-Z]+\$".toRegex()))
			 {
				 theInputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
			 }
		}
		
		return theInputType
	}

	// Disallowed characters are dropped first, then the text is truncated. Example: allowed
	// "0123456789.", max 3, "12a.5" gives "12.".
	fun filterStringToValidCharacters(someString: String) : String
	{
		var theResultText: String = someString

		// Filter on a character level
		if (charactersAllowed != null)
		{
			val resultTextArray = ArrayList<Char>()
			for (theCharAtPointer in someString)
			{
				if (charactersAllowed!!.contains(theCharAtPointer))
					resultTextArray.add(theCharAtPointer)
			}

			theResultText = resultTextArray.joinToString(separator = "")
		}

		// Take care of limiting the length independent of
		// the kind of characters
		if (maxLength > 0)
		{
			if (theResultText.length > maxLength)
			{
				theResultText = theResultText.substring(0, maxLength)
			}
		}

		return theResultText
	}

	//*******************
	// TextWatcher Delegate Methods
	//*******************
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
		
	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		
	}

	override fun afterTextChanged(s: Editable?) {
		if (s != null)
		{
			val inputText: String = s.toString()
			val theResultText = filterStringToValidCharacters(inputText)
			
			// Always make the change before formatting
			val theInputField = inputField
			// Rewriting s calls afterTextChanged again. The rewritten text is already filtered, so
			// the repeat changes nothing and the recursion stops.
			if (inputText != theResultText)
			{
				s.clear()
				s.append(theResultText)
			}
			
			// Without a related field the text is still filtered; only the colouring is skipped.
			if (theInputField != null)
			{
				// Check if string is valid, update field color
				if (isValid(theResultText))
				{
					// Both colours are reset on valid text so an earlier invalid state does not
					// linger.
					theInputField.setTextColor(LayoutUtilities.getColorByID(R.color.white))
					theInputField.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background))
				}
				else
				{
					theInputField.setTextColor(LayoutUtilities.getColorByID(R.color.hdui_text_invalid))
					theInputField.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background_invalid))
				}
			}
		}
	}
	
	// Subclasses override this. The base accepts any text, including empty text.
	open fun isValid(someString: String): Boolean
	{
		return true
	}
}

/*
 * Validates whole-number text against an inclusive integer range. The constructor allows digits,
 * plus a minus sign for a negative minimum, and caps the length at the longer bound's character
 * count. isValid parses the filtered text and checks it against the range.
 */
package com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators

import android.text.InputType
import kotlin.math.max

class TextInputValidatorIntRange @Throws(Exception::class) constructor(aMin: Int, aMax: Int): TextInputValidator()
{
	//*******************
	// Local variables
	//*******************
	private val minValue = aMin
	private val maxValue = aMax

	//*******************
	// INITIALISER
	//*******************
	init
	{
		// Get the length of either value
		val theMaxLength = max(aMin.toString().length, aMax.toString().length)

		if (aMin > aMax)
			throw (java.lang.Exception("Inconsistent validation values"))

		if (aMin < 0)
			this.setValidCharacters("0123456789-")
		else
			this.setValidCharacters("0123456789")

		this.setMaxStringLength(theMaxLength)
	}

	//*******************
	// Super Overload methods
	//*******************
	override fun isValid(someString: String): Boolean
	{
		val inputLength = someString.length
		var isValueWithinRange = false
	
		if (inputLength > 0)
		{
			// Incomplete input such as "-" is not a number yet
			val theNumber = someString.toIntOrNull()
			// Inclusive: with 1 to 10, "10" passes while "0" and "11" fail.
			isValueWithinRange = theNumber != null && theNumber in (minValue)..maxValue
		}
	
		return isValueWithinRange
	}

	override fun getInputType(): Int {
		val theInputType: Int = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED

		return theInputType
	}
}

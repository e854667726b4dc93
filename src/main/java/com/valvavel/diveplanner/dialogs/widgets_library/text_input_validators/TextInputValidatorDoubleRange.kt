/*
 * Validates decimal text against an inclusive range of doubles. The constructor limits typed
 * characters to digits and a dot, plus a minus sign when the minimum is negative. It also caps the
 * length at the longer of the two bounds as formatted; isValid then parses the filtered text and
 * checks it against the range.
 */
package com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators

import android.text.InputType
import kotlin.math.max

class TextInputValidatorDoubleRange @Throws(Exception::class) constructor(aMin: Double, aMax: Double): TextInputValidator()
{
	//*******************
	// Local variables
	//*******************
	private val minValue = aMin
	private val maxValue = aMax

	private var decimalsCount = 2 // Default Setting

	//*******************
	// INITIALISER
	//*******************
	init
	{
		// Get the length of either value
		val minValueFormatted = formatValueWithDecimal(aMin)
		val maxValueFormatted = formatValueWithDecimal(aMax)
		// decimalsCount is already 2 here, so bounds 0.0 and 60.0 format as 0.00 and 60.00, giving
		// a cap of 5 characters.
		val theMaxLength = max(minValueFormatted.length, maxValueFormatted.length)

		if (aMin > aMax)
			throw (java.lang.Exception("Inconsistent validation values"))

		if (aMin < 0)
			this.setValidCharacters("0123456789.-")
		else
			this.setValidCharacters("0123456789.")

		this.setMaxStringLength(theMaxLength)
	}

	//*******************
	// Public methods
	//*******************
	fun setDecimalsCount(someDecimals: Int = -1)
	{
		decimalsCount = someDecimals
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
			// Incomplete input such as "-" or "." is not a number yet
			val theNumber = someString.toDoubleOrNull()
			// Both bounds are inclusive: for 0.0 to 60.0, "60" is valid and "60.5" is not.
			isValueWithinRange = theNumber != null && theNumber in minValue..maxValue
		}

		return isValueWithinRange
	}

	//*******************
	// Private methods
	//*******************
	private fun formatValueWithDecimal(aValue: Double): String
	{
		var theDecimalsPattern = "%f"

		// A negative count falls back to plain %f, which prints six decimals.
		if (decimalsCount >= 0)
		{
			theDecimalsPattern = String.format("%%.%df", decimalsCount)
		}

		val theFormattedValue = String.format(theDecimalsPattern, aValue)

		return theFormattedValue
	}

	/**
	 * Offers a signed decimal keyboard even for a non-negative minimum; the character filter still
	 * drops a typed minus.
	 */
	override fun getInputType(): Int {
		val theInputType: Int = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED

		return theInputType
	}
}

/*
 * Holds a value with its bounds, step, decimal count and unit text, and formats the value for
 * display.
 */
package com.valvavel.diveplanner

class DisplayedUnit {
    var value: Double = 0.0
    var min: Double = 0.0
    var max: Double = 999999.0
    var step: Double = 1.0
    var decimals: Int = 0
    var type: String = ""

    fun valueAsString(includeUnit: Boolean): String {
        // For example, decimals 2, type "m" and value 3.456 give "3.46 m" with the unit; the
        // default locale picks the decimal separator.
        var numberFormat = "%." + decimals + "f"

        if (includeUnit)
            numberFormat += " " + type

        return java.lang.String.format(numberFormat, value)
    }
}

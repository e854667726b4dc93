/*
 * Converts between SI and a display unit with one factor: userToSI multiplies and siToUser
 * divides. For example, 3.048 SI becomes "10.0 ft" with one decimal.
 */
package com.valvavel.diveplanner.headlessinterface

class UnitDefinition(aFactorToSI: Double, aUnitLabel: String)
{
    val factor: Double
    val unitLabel: String

    init {
        factor = aFactorToSI
        unitLabel = aUnitLabel
    }

    fun userToSI(aValue: Double): Double {
        return aValue * factor }

    fun siToUser(aValue: Double): Double {
        return aValue / factor }

    fun formatSiToUserValue(aValue: Double): String
    {
        val userValue = siToUser(aValue)
        return String.format("%.1f %s", userValue, unitLabel)
    }
}

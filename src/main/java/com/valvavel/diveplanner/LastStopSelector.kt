/*
 * In metric mode the picker offers fixed half-metre depths from 3 m to 7 m and sets the metric
 * step to 0.5 to match; in imperial mode it uses the parent's values.
 */
package com.valvavel.diveplanner

class LastStopSelector(aModule: ModuleAdapterAbstract, aUnit: CompositeUnit, aTitle: String) :
    UnitValueSelector(aModule, aUnit, aTitle)
{
    override fun makePickerValues(): Array<String>
    {
        val pickerValues : Array<String>
        if (Units.currentUnitMode == UNIT_SET.IMPERIAL)
        {
            pickerValues = super.makePickerValues()
        } else
        {
            unit.getUnitBounds(UNIT_SET.METRIC).step = 0.5
            pickerValues = arrayOf("3 m", "3.5 m", "4 m", "4.5 m", "5 m", "5.5 m", "6 m", "6.5 m", "7 m")
        }
        return pickerValues
    }


}

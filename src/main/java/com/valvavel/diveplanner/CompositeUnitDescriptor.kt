package com.valvavel.diveplanner

/**
 * CompositeUnitDescriptor
 *
 * Holds the informations necessary to manage a single type of unit, for both metric and imperial values.
 */
class CompositeUnitDescriptor(val aType: String)
{
    // Local copy of the type
    private val type = aType

    // The unit descriptors for metric and imperial values
    val metricDescriptor = UnitDescriptor()
    val imperialDescriptor = UnitDescriptor()

    /**
     * setFactorAndSuffixM fills metricDescriptor and setFactorAndSuffixI fills imperialDescriptor.
     * CompositeUnit multiplies a displayed value by factor to get SI.
     */
    fun setFactorAndSuffixM(aFactor: Double, aSuffix:String)
    {
        metricDescriptor.factor = aFactor
        metricDescriptor.suffix = aSuffix
    }

    fun setFactorAndSuffixI(aFactor: Double, aSuffix:String)
    {
        imperialDescriptor.factor = aFactor
        imperialDescriptor.suffix = aSuffix
    }
}

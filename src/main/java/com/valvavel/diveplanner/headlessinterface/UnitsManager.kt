/*
 * Holds the shared, replaceable unit definitions for altitude, speed and distance, each with its
 * factor to SI.
 */
package com.valvavel.diveplanner.headlessinterface

object UnitsManager
{
    var altitudeUnit = UnitDefinition(0.3048, "ft")
    var speedUnit = UnitDefinition(0.514444, "kt") // AKA Knots
    var distanceUnit = UnitDefinition(1852.0, "NM")
}

/*
 * Pairs a unit descriptor with value bounds, defaulting to 0 to 999999 with a step of 1.
 */
package com.valvavel.diveplanner

class DPUnit {
    var descriptor: UnitDescriptor = UnitDescriptor()
    var bounds: UnitValuesBounds = UnitValuesBounds(0.0, 999999.0, 1.0)
}

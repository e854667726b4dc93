/*
 * Holds a unit's numeric factor and display suffix, both mutable.
 */
package com.valvavel.diveplanner

class UnitDescriptor {
    var factor: Double = 0.0
    var suffix: String = ""
}

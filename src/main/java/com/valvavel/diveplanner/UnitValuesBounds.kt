package com.valvavel.diveplanner

/**
 * Range and step of a value in one display unit.
 */
class UnitValuesBounds(var min: Double, var max: Double, var step: Double)

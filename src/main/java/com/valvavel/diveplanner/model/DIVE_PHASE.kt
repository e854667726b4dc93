/*
 * Phase kinds; ComputedDive filters phases by Level and DecoStop to derive totals.
 */
package com.valvavel.diveplanner.model

enum class DIVE_PHASE(val value: Int ) {
	Decent(0),
	Ascent(1),
	Level(2),
	DecoStop(3),
	SafetyStop(4)
}

/*
 * Four dive modes, each tagged with an integer code from 0 to 3.
 */
package com.valvavel.diveplanner.model

enum class DIVE_MODE(val value: Int){
	OPEN_CIRCUIT(0),
	CLOSED_CIRCUIT_REBREATHER(1),
	CCR_BAILOUT(2),
	MAX(3)
}

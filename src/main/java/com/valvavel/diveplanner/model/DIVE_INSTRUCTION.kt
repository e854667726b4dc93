/*
 * Instruction kinds; DiveInstruction uses each value as an index into typeStrings.
 */
package com.valvavel.diveplanner.model

enum class DIVE_INSTRUCTION(val value: Int) {
	DI_LEVEL(0),
	DI_GAS_SWITCH(1),
	DI_SURFACE(2)
}

/*
 * Type names for phases, read by index for JSON decoding and display.
 */
package com.valvavel.diveplanner.model

object PhaseNames
{
    val names = arrayOf("DESCENT","ASCENT","LEVEL","DECOSTOP", "SAFETYSTOP")
}

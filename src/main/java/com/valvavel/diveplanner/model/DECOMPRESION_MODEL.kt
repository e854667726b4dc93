/*
 * Three decompression model choices, each tagged with an integer code.
 */
package com.valvavel.diveplanner.model

enum class DECOMPRESION_MODEL(val value: Int) {
	DM_ZH16_C(0),
	DM_ZH16_B(1),
	DM_ZH16_A(2)
}

/*
 * Lists water vapor options, each tagged with an integer code 0 to 3.
 */
package com.valvavel.diveplanner.model

enum class WATER_VAPOR(val value: Int) {
    WV_NONE(0),
    WV_SCHNEIDER(1),
    WV_US_NAVY(2),
    WV_BUHLMANN(3);
}

/*
 * Unit systems with integer codes, where UNIT_SET_MAX marks the count.
 */
package com.valvavel.diveplanner

enum class UNIT_SET(val value: Int) {
    METRIC(0),
    IMPERIAL(1),
    SI(2),
    UNIT_SET_MAX(3)
}

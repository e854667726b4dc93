/*
 * Lists water kinds, each tagged with an integer code from 0 to 3.
 */
package com.valvavel.diveplanner.model

enum class WATER_TYPE(val value: Int) {
    SALTED_1030(0),
    SALTED(1),
    FRESH(2),
    MAX(3);
}

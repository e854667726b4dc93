/*
 * Stores a date setting as text: setValueFromDate writes year-month-day, 'T',
 * hours:minutes:seconds and a literal 'Z', formatted in the default time zone.
 */
package com.valvavel.diveplanner.headlessinterface

import java.text.SimpleDateFormat
import java.util.Date

class SettingItemDate : SettingItem {
    constructor(anIdentifier: String, aLabel: String) {
        identifier = anIdentifier
        primaryLabel = aLabel
    }

    constructor()

    fun setValueFromDate(aDate: Date) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val isoDateAsString = dateFormat.format(aDate)
        setSettingValue(isoDateAsString)
    }

}

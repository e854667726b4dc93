/*
 * Receives notice that a setting in a collection changed; both arguments may be null.
 */
package com.valvavel.diveplanner.headlessinterface

interface SettingValueChangeListener {
    fun onSettingValueChanged(aCollection: SettingsCollection?, aSetting: SettingItem?)
}

/*
 * Enumerates the two setting-collection modes, inline and disclose.
 */
package com.valvavel.diveplanner.headlessinterface

enum class SETTING_COLLECTION_MODE {
    SETTINGS_COLLECTION_INLINE,
    SETTINGS_COLLECTION_DISCLOSE,
}

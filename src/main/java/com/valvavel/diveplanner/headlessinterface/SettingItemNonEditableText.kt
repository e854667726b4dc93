package com.valvavel.diveplanner.headlessinterface

class SettingItemNonEditableText : SettingItem {
    // Setting that doesn't need any analysis of the
    // representation -- par example, a constant label

    // Constructor(s)
    constructor()


    // The setting value is used as the displayed label
    constructor(
        anIdentifier: String,
        aLabel: String,
        aValue: String?,
        aSecondaryLabel: String?
    ) {
        identifier = anIdentifier
        primaryLabel = aLabel
        // Value and secondary label may be null. Identifier and label are always given.
        value = aValue
        secondaryLabel = aSecondaryLabel
    }
}

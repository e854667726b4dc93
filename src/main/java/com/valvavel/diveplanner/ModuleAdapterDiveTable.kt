package com.valvavel.diveplanner

/**
 * This is an instantiation of the ModuleAdapterAbstract
 * that is used for the dive table module
 */
class ModuleAdapterDiveTable : ModuleAdapterAbstract(aPersistenceKey = "divetable_multi", aParametersKey = "Divetable_parameters") {

}

package com.valvavel.diveplanner

/**
 * Default column width and row height in dp, converted to pixels by DiveCellFactory.setContext.
 */
const val kDefaultColumnWidth = 85.0f
const val kDefaultRowHeight =  45.0f

/*
 * Subclasses FileProvider and adds nothing of its own.
 */
package com.valvavel.diveplanner

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()

package com.valvavel.diveplanner

/**
 * A native method that is implemented by the 'Diveplanner' native library,
 * which is packaged with this application.
 */
external fun jniCallLibrary(someParameters: String): String

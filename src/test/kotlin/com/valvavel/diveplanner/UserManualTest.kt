/*
 * Opens the user manual row and checks that the PDF dialog titled User manual loads exactly the
 * bytes of the raw English guide.
 */
package com.valvavel.diveplanner

import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserManualTest
{
    @Test
    fun theUserManualRowShowsTheGuideOfTheLanguage()
    {
        val theActivity = TestSupport.startApp()
        TestSupport.openModuleRow(theActivity, "USER_MANUAL")
        val theDialog = theActivity.supportFragmentManager.fragments.filterIsInstance<PDFViewerFragment>().single().requireDialog()
        assertTrue(TestSupport.texts(theDialog.window!!.decorView).contains("User manual"))
        val theDocument = theDialog.findViewById<PDFView>(R.id.pdfView).document
        assertEquals("%PDF", String(theDocument, 0, 4))
        // The byte comparison ties the guide to the language: under the test's locale, the English
        // resource is expected.
        assertArrayEquals(theActivity.resources.openRawResource(R.raw.user_guide_en).readBytes(), theDocument)
    }
}

/*
 * Runs the detail's share action on a freshly reset dive plan and follows the result: a chooser
 * wrapping an ACTION_SEND of a PDF whose content URI comes from the app's file provider. The PDF
 * is read back through the content resolver, and PdfTextExtractor pulls the first page's text to
 * check the plan's headings and values.
 */
package com.valvavel.diveplanner

import android.content.Intent
import android.net.Uri
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SharePlanTest
{
    @Test
    fun shareWritesThePlanAsAPDFAndSendsItThroughTheProvider()
    {
        TestSupport.startApp()
        TestSupport.resetModules()
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        // The share must delete a stale PDF in the cache directory, as the assertFalse below
        // checks.
        val theEarlier = File(theDetail.cacheDir, "earlier.pdf")
        theEarlier.writeText("%PDF")
        val theFragment = theDetail.supportFragmentManager.fragments.filterIsInstance<ItemDetailFragment>().single()
        theFragment.onOptionsItemSelected(RoboMenuItem(R.id.action_share))

        val theChooser = shadowOf(theDetail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, theChooser.action)
        val theIntent = theChooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, theIntent.action)
        assertEquals("application/pdf", theIntent.type)
        val theUri = theIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.valvavel.diveplanner.provider", theUri.authority)
        assertFalse(theEarlier.exists())
        val theBytes = theDetail.contentResolver.openInputStream(theUri)!!.use { it.readBytes() }
        // The first four bytes are the PDF header. The text check passes the extracted text as its
        // failure message.
        assertEquals("%PDF", String(theBytes, 0, 4))
        val theText = PdfTextExtractor(PdfReader(theBytes)).getTextFromPage(1)
        assertTrue(theText, listOf("Dive plan", "Main plan", "Level", "18 m", "Air").all { theText.contains(it) })
    }
}

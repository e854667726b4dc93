/*
 * Shows the localized user guide PDF in a dialog. The guide's raw resource is looked up by a name
 * from Localize and streamed into the PDFView of the inflated pdf_viewer layout. That layout is
 * stretched to the window's visible frame before the AlertDialog is built.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.graphics.Rect
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.github.barteksc.pdfviewer.PDFView
import com.valvavel.diveplanner.utility.Localize

class PDFViewerFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        // first work out how big the current window is
        val rectangle = Rect()
        val window = activity.window
        // Fills rectangle with the visible part of the window; its width and height become the
        // layout's minimum size further down.
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        //  builder is the dialogue builder, the next lines create the pdf fragment
        val builder = AlertDialog.Builder(activity, R.style.Theme_Disclaimer)
        // Resolves the raw resource by name at runtime, so the localized string must match a file
        // in res/raw; an unmatched name yields 0, which openRawResource rejects with an exception.
        val id = resources.getIdentifier(
            Localize.get("USER_GUIDE_DOC"),
            "raw",
            requireContext().packageName
        )
        val inputStream = resources.openRawResource(id)
        val inflater = requireActivity().layoutInflater
        val pdfLayout = inflater.inflate(R.layout.pdf_viewer, null) as LinearLayout
        val pdfView = pdfLayout.findViewById<PDFView>(R.id.pdfView)
        pdfView.fromStream(inputStream).enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true).load()
        pdfLayout.minimumWidth = rectangle.width()
        pdfLayout.minimumHeight = rectangle.height()
        builder.setView(pdfLayout)
            .setPositiveButton(Localize.get("OK")) { _, _ -> }
            .setTitle(Localize.get("USER_MANUAL"))
        pdfLayout.requestLayout()
        // Create the AlertDialog object and return it
        return builder.create()
    }
}

/*
 * Stand-in for the PDF renderer com.github.barteksc.pdfviewer.PDFView, which no registry
 * serves: load() reads the whole document from the stream into `document`, and the view draws
 * a plain placeholder line ("PDF document, N bytes") instead of the pages.
 */
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.io.InputStream

class PDFView(aContext: Context, someAttributes: AttributeSet?) : View(aContext, someAttributes)
{
    inner class Configurator(private val stream: InputStream)
    {
        fun enableSwipe(anEnabled: Boolean): Configurator
        {
            return this
        }

        fun swipeHorizontal(aHorizontal: Boolean): Configurator
        {
            return this
        }

        fun enableDoubletap(anEnabled: Boolean): Configurator
        {
            return this
        }

        fun load()
        {
            document = stream.use { it.readBytes() }
            invalidate()
        }
    }

    var document = ByteArray(0)
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 16 * resources.displayMetrics.density
    }

    fun fromStream(aStream: InputStream): Configurator
    {
        return Configurator(aStream)
    }

    override fun onDraw(aCanvas: Canvas)
    {
        aCanvas.drawText("PDF document, ${document.size} bytes", paddingLeft.toFloat(), paddingTop - paint.ascent(), paint)
    }
}

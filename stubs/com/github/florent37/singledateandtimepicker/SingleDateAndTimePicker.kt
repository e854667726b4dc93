/*
 * Stand-in for com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker, which no
 * registry serves: a vertical LinearLayout that holds Android's DatePicker and TimePicker. A
 * change in either tells the listeners the combined date; setDefaultDate sets both silently.
 */
package com.github.florent37.singledateandtimepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class SingleDateAndTimePicker(aContext: Context, someAttributes: AttributeSet?) :
    LinearLayout(aContext, someAttributes)
{
    fun interface OnDateChangedListener
    {
        fun onDateChanged(displayed: String?, date: Date)
    }

    private val listeners = ArrayList<OnDateChangedListener>()
    private val calendar = Calendar.getInstance()
    private val datePicker = DatePicker(aContext)
    private val timePicker = TimePicker(aContext)
    private var isSetting = false

    init
    {
        orientation = VERTICAL
        addView(datePicker)
        addView(timePicker)
        datePicker.setOnDateChangedListener { _, aYear, aMonth, aDay ->
            calendar.set(aYear, aMonth, aDay)
            dateChanged()
        }
        timePicker.setOnTimeChangedListener { _, anHour, aMinute ->
            calendar.set(Calendar.HOUR_OF_DAY, anHour)
            calendar.set(Calendar.MINUTE, aMinute)
            dateChanged()
        }
    }

    fun addOnDateChangedListener(aListener: OnDateChangedListener)
    {
        listeners.add(aListener)
    }

    fun setDefaultDate(aDate: Date)
    {
        isSetting = true
        calendar.time = aDate
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Setting the hour reports the picker's old minute to the listener, which writes it into calendar.
        val theMinute = calendar.get(Calendar.MINUTE)
        timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
        timePicker.minute = theMinute
        isSetting = false
    }

    private fun dateChanged()
    {
        if (isSetting) return

        val theDate = calendar.time

        for (aListener in listeners) aListener.onDateChanged(DateFormat.getDateTimeInstance().format(theDate), theDate)
    }
}

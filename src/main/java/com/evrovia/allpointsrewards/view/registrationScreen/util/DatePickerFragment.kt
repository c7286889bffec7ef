/*
 * Builds a birthday picker dialog for the host activity. The picker starts on the date already
 * typed into the activity's birthday field, or on today's date one year back when that field is
 * blank. Today is the latest date it allows. On the positive button the chosen date goes to the
 * activity if it implements DateSelectionListener, and cancel simply dismisses.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.DatePicker
import android.widget.EditText
import com.evrovia.riiser.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale

class DatePickerFragment : DialogFragment() {
    private var viewCache: HashMap<Any, Any>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val datePicker = activity?.layoutInflater?.inflate(R.layout.date_picker, null) as DatePicker
        val birthday = activity?.findViewById<EditText>(R.id.input_birthday)?.text.toString()
        val currentDate = Calendar.getInstance()
        var year: Int
        var month: Int
        var day: Int
        if (!birthday.isBlank()){
            val format = SimpleDateFormat(getString(R.string.profile_date_format), Locale.US)
            // The field text must follow the profile_date_format string for parsing to give the
            // start date.
            val date = format.parse(birthday)
            val datePickerStartDate = GregorianCalendar()
            datePickerStartDate.setTime(date)
            year = datePickerStartDate.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so the value is
            // passed on unchanged.
            month = datePickerStartDate.get(Calendar.MONTH)
            day = datePickerStartDate.get(Calendar.DAY_OF_MONTH)
        }
        else{
            // No birthday entered yet: start one year before today
            year = currentDate?.get(Calendar.YEAR)?.minus(1) ?: 1900
            month = currentDate?.get(Calendar.MONTH) ?: 0
            day = currentDate?.get(Calendar.DAY_OF_MONTH) ?: 1
        }

        datePicker.updateDate(year, month, day)
        // currentDate is read once when the dialog is created, so any later day cannot be picked.
        datePicker.maxDate = currentDate.timeInMillis

        return AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.select_birthday))
                .setPositiveButton(getString(R.string.set)) { _, _ ->
                    val listener = activity as? DateSelectionListener
                    // DatePicker's month is also zero-based, matching GregorianCalendar, so
                    // picking 5 March 2000 builds GregorianCalendar(2000, 2, 5).
                    listener?.onDateSelected(GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth))
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .setView(datePicker)
                .create()
    }

    fun clearViewCache(){
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}

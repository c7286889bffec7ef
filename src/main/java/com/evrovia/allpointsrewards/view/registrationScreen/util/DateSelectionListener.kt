/*
 * Callback a host activity implements to receive the date picked in DatePickerFragment.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import java.util.GregorianCalendar

interface DateSelectionListener{
    fun onDateSelected(selectedDate: GregorianCalendar)
}

/*
 * Callback that receives the chosen date, with a 0-based month, when Done is pressed.
 */
package com.zoho.utils.datepicker;

public abstract interface DatePickerListener
{
  public abstract void onDateSelected(int year, int month, int day);
}

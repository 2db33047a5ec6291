/*
 * A callback that receives the formatted time string when Done is pressed.
 */
package com.zoho.utils.timepickerdial;

public interface TimePickerListener {
	void timePicked(String time);
}//TimePickerListener

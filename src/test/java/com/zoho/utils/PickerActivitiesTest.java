/*
 * Robolectric tests that drive the date picker and time dial dialogs the way a user would. Each
 * test starts an activity through Journey and opens a dialog by clicking its invoker view. It then
 * clicks or dispatches synthetic taps at computed coordinates and advances the looper with
 * Device.run before reading the dialog's text views. Recreating the activity must bring up a new
 * dialog that keeps the picked value. The Done button's result is read back from the last
 * ShadowLog message under a tag, and Journey.end closes the app after every test.
 */
package com.zoho.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.utils.datepicker.DatePickerActivity;
import com.zoho.utils.datepicker.DatePickerDialog;
import com.zoho.utils.timepickerdial.HomeActivity;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import stub.Device;

@RunWith(AppProcessRunner.class)
public class PickerActivitiesTest {

    @After
    public void closeApp() {
        Journey.end();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String time(Dialog dial) {
        // Builds the shown time as "hh:mm AM/PM" from the three text views, matching the asserted
        // strings such as "09:43 AM".
        return text(dial, R.id.hourEdit) + ":" + text(dial, R.id.minuteEdit) + " " + text(dial, R.id.amPmIndicator);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart and with no meta state, so the view sees
        // one tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void datePickerGivesThePickedDateAndStaysOpenAcrossRecreation() {
        DatePickerActivity screen = Journey.start(DatePickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DatePickerActivity.class));
        screen.findViewById(R.id.dateinvoker).performClick();
        Device.run(screen, 500);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        Calendar today = Calendar.getInstance();
        assertEquals(String.format("%02d", today.get(Calendar.DAY_OF_MONTH)), text(picker, R.id.date_picker_date));
        assertEquals(String.valueOf(today.get(Calendar.YEAR)), text(picker, R.id.date_picker_year));

        int year = today.get(Calendar.YEAR) + 2;
        picker.findViewById(R.id.date_picker_year).performClick();
        Device.run(screen, 200);
        ListView years = (ListView) picker.findViewById(R.id.yearLayout);
        // The year list is read as one row per year from 1900, so for 2027 the position is 127.
        // Subtracting the first visible position turns that into a child index, which needs the
        // row to be on screen after the earlier run.
        View row = years.getChildAt(year - 1900 - years.getFirstVisiblePosition());
        years.performItemClick(row, year - 1900, year - 1900);
        ListView months = (ListView) picker.findViewById(R.id.monthLayout);
        // The month list is read as one row per month counted from January 1900, so May of 2027 is
        // 127 * 12 + 4 = 1528.
        months.setSelection((year - 1900) * 12 + Calendar.MAY);
        Device.run(screen, 200);
        Calendar first = new Calendar.Builder().setDate(year, Calendar.MAY, 1).build();
        // The 1st falls in column DAY_OF_WEEK % 7 and the 15th is 14 cells later. If the 1st is a
        // Wednesday (4), the cell is 18, which is row 2, column 4.
        int cell = first.get(Calendar.DAY_OF_WEEK) % 7 + 15 - 1;
        View month = months.getChildAt(0);
        int header = screen.getResources().getDimensionPixelOffset(R.dimen.month_list_item_header_height);
        // The calendar area below the header is split into six equal week rows.
        int rowHeight = (screen.getResources().getDimensionPixelOffset(R.dimen.calendar_height) - header) / 6;
        // Taps the centre of the cell: (column + 0.5) widths of a seventh across, and header plus
        // (row + 0.5) row heights down.
        tap(month, (cell % 7 + 0.5f) * month.getWidth() / 7, header + (cell / 7 + 0.5f) * rowHeight);
        Device.run(screen, 200);
        assertEquals("15", text(picker, R.id.date_picker_date));
        assertEquals(String.valueOf(year), text(picker, R.id.date_picker_year));

        Device.run(Journey.recreate(screen), 500);
        Dialog again = ShadowDialog.getLatestDialog();
        // Recreation must show a new dialog instance, not the old one, and it must still hold the
        // picked day.
        assertTrue(again != picker && again.isShowing());
        assertEquals("15", text(again, R.id.date_picker_date));
        again.findViewById(R.id.done).performClick();
        Device.idle();
        // The expected value is the Date string for midnight, local time, on the picked day.
        assertEquals(new GregorianCalendar(year, Calendar.MAY, 15).getTime().toString(), lastLog("Selected Date"));
    }

    @Test
    public void datePickerFactoryOpensOnTheGivenDate() {
        DatePickerActivity screen = Journey.start(DatePickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DatePickerActivity.class));
        DatePickerDialog picker = DatePickerDialog.newInstance(screen, null, 2030, Calendar.MAY, 15);
        picker.show();
        Device.run(screen, 500);
        assertEquals("15", text(picker, R.id.date_picker_date));
        assertEquals("2030", text(picker, R.id.date_picker_year));
    }

    @Test
    public void timeDialGivesThePickedTimeAndKeepsItAcrossRecreation() {
        HomeActivity screen = Journey.start(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        screen.findViewById(R.id.invoker).performClick();
        Device.run(screen, 500);
        Dialog dial = ShadowDialog.getLatestDialog();
        assertEquals("09:43 AM", time(dial));

        View face = dial.findViewById(R.id.dial_canvas);
        // 30° clockwise from 3 o'clock is the 4 o'clock spot, which gives the hour. After the run,
        // the 210° tap at the 10 o'clock spot gives 50 minutes, as the later assertion expects.
        tapDial(face, 30);
        Device.run(screen, 500);
        tapDial(face, 210);
        dial.findViewById(R.id.AmPmIndicatorRight).performClick();
        Device.run(screen, 200);
        assertEquals("04:50 PM", time(dial));

        Device.run(Journey.recreate(screen), 500);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dial && again.isShowing());
        assertEquals("04:50 PM", time(again));
        again.findViewById(R.id.done_btn).performClick();
        Device.idle();
        assertFalse(again.isShowing());
        assertEquals("04:50 PM", lastLog("TimeValue"));
    }

    /** A tap on the dial at the given angle (degrees clockwise from 3 o'clock), on its outer ring. */
    private static void tapDial(View face, double degrees) {
        // The outer ring is taken at 0.375 of the shorter side, so a 400 px face is tapped 150 px
        // from its centre.
        float r = Math.min(face.getWidth(), face.getHeight()) * 0.375f;
        tap(face, face.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(degrees)),
                face.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(degrees)));
    }

    private static String lastLog(String tag) {
        String msg = null;
        // Keeps only the newest message for the tag. It returns null if nothing was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) msg = item.msg;
        return msg;
    }
}

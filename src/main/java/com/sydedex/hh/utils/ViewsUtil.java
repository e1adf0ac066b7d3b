/*
 * Builds a date picker dialog limited to a range of years and hides the soft keyboard for an
 * activity. Problems are logged through Log4JWrapper rather than thrown to the caller.
 */
package com.sydedex.hh.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;

public class ViewsUtil {
    public static final String TAG = "ViewsUtil";

    /**
     * maxYears sets the latest selectable date and minYears the
     * earliest. Calendar months are zero-based, so month 1 means February 1. The time of day comes
     * from the current time.
     */
    public static DatePickerDialog getDatePickerDialog(
            Context context,
            DatePickerDialog.OnDateSetListener callbackMethod,
            int defaultYear, int defaultMonth, int defaultDay,
            int maxYears, int minYears) {

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, callbackMethod, defaultYear, defaultMonth, defaultDay);
        final Calendar maxDate = Calendar.getInstance();
        final Calendar minDate = Calendar.getInstance();
        // Example: maxYears 2030 makes the latest selectable date 1 February 2030, at the current
        // time of day.
        maxDate.set(maxYears, 1, 1);
        minDate.set(minYears, 1, 1);
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

        return datePickerDialog;
    }

    /**
     * A null activity does nothing. Every exception is caught and logged, so callers never see a
     * failure.
     */
    public static void closeKeypad(Activity activity){
        if(activity == null) {
            return;
        }
        try{
            //hide keypad
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token, which belongs to the window showing the
            // keyboard.
            if(activity.getCurrentFocus() != null) {
                im.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                Log4JWrapper.Log.d(TAG, "Keypad is closed (?)");
            } else {
                Log4JWrapper.Log.e(TAG, "current focus is null");
                try {
                    // Falls back to the token of a newly created view that is not attached to any
                    // window.
                    im.hideSoftInputFromWindow(new View(activity).getWindowToken(), 0);
                } catch (Exception e) {
                    Log4JWrapper.Log.e(TAG, "Cannot hide keypad, workaround did not work!");
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            Log4JWrapper.Log.e(TAG, "Cannot hide keypad!");
            e.printStackTrace();
        }
    }
}

/*
 * Shows a day/month/year selector built from three NumberPickers inside a black box, and turns the
 * choice into a Date when OK is pressed. A caller can supply an initial date with setDate at
 * either of two times. If it comes before the content is built, fillContent applies it once the
 * pickers exist. If it comes afterwards, it goes straight into the pickers. Changing the month or
 * year calls updateDayRange, so the day picker's upper bound follows the chosen month, and getDate
 * returns the result after OK.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerDialog extends SetupDialog {
    private Activity activity;
    private GregorianCalendar calendar;
    private StyledNumberPicker dayPicker, monthPicker, yearPicker;
    /**
     * Indexed by the month picker's value 0..11, which matches Calendar's zero-based MONTH, so the
     * picker value can be handed to Calendar unchanged.
     */
    private String[] monthNames = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Holds the initial date given to setDate and, after OK, the chosen date; null until one of
     * those happens.
     */
    private Date date;

    public DatePickerDialog(Activity parent, int parentWidth, int parentHeight) {
        // The dialog is 500x320 on large screens and 640x500 otherwise, before scaling.
        super(parent, parentWidth, parentHeight, ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?500:640), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?320:500));
        activity = parent;

        setTitle("Select Date");
        calendar = (GregorianCalendar) GregorianCalendar.getInstance();
    }

    /**
     * Sets the day picker's maximum to the length of the selected month by going to the first day
     * of the following month and stepping back one day. Example: February (value 1) of 2024 gives
     * March 1, 2024; one day back is February 29, so the maximum becomes 29. Month value 11 gives
     * MONTH 12, which a lenient calendar rolls into January of the next year, and stepping back
     * still lands on December 31.
     */
    private void updateDayRange() {
        GregorianCalendar temp = (GregorianCalendar) GregorianCalendar.getInstance();
        // Setting the day to 1 keeps today's day number, such as 31, from pushing the date into a
        // later month once month and year are applied.
        temp.set(Calendar.DAY_OF_MONTH, 1);
        temp.set(Calendar.MONTH, monthPicker.getValue() + 1);
        temp.set(Calendar.YEAR, yearPicker.getValue());
        temp.add(Calendar.DAY_OF_MONTH, -1);
        int maxDay = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMaxValue(maxDay);
    }

    @Override
    public void fillContent(RelativeLayout parent, Object data) {
        RelativeLayout body = new RelativeLayout(parent.getContext());
        body.setBackgroundColor(Color.parseColor("#000000"));
        RelativeLayout.LayoutParams lp6;

        if (ScreenLayout.isLargeScreen()) {
            lp6 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(390), ScreenLayout.applyScale(190));
            lp6.setMargins(ScreenLayout.applyScale(50), ScreenLayout.applyScale(30), 0, 0);
        } else {
            lp6 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(552), ScreenLayout.applyScale(260));
            lp6.setMargins(ScreenLayout.applyScale(50), ScreenLayout.applyScale(60), 0, 0);
        }
        body.setLayoutParams(lp6);
        parent.addView(body);

        dayPicker = new StyledNumberPicker(activity);
        // Days start at 1 with a maximum of 31 until updateDayRange narrows the range for a chosen
        // month.
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams lp5;
        if (ScreenLayout.isLargeScreen()) {
            lp5 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(85), ScreenLayout.applyScale(190));
        } else {
            lp5 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(110), ScreenLayout.applyScale(260));
        }
        lp5.setMargins(ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), 0, 0);
        dayPicker.setLayoutParams(lp5);
        body.addView(dayPicker);

        monthPicker = new StyledNumberPicker(activity);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams lp4;
        if (ScreenLayout.isLargeScreen()) {
            lp4 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(200), ScreenLayout.applyScale(190));
            lp4.setMargins(ScreenLayout.applyScale(85), ScreenLayout.applyScale(2), 0, 0);
        } else {
            lp4 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(260));
            lp4.setMargins(ScreenLayout.applyScale(110), ScreenLayout.applyScale(2), 0, 0);
        }
        monthPicker.setLayoutParams(lp4);
        body.addView(monthPicker);
        // The displayed names replace the numeric labels; the array length equals the range size,
        // 12 here.
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        });

        yearPicker = new StyledNumberPicker(activity);
        // Years run from the current year up to five years ahead, read from the calendar created
        // in the constructor.
        yearPicker.setMinValue(calendar.get(Calendar.YEAR));
        yearPicker.setMaxValue(calendar.get(Calendar.YEAR) + 5);
        yearPicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams lp7;
        if (ScreenLayout.isLargeScreen()) {
            lp7 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(105), ScreenLayout.applyScale(190));
            lp7.setMargins(ScreenLayout.applyScale(285), ScreenLayout.applyScale(2), 0, 0);
        } else {
            lp7 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(140), ScreenLayout.applyScale(260));
            lp7.setMargins(ScreenLayout.applyScale(410), ScreenLayout.applyScale(2), 0, 0);
        }
        yearPicker.setLayoutParams(lp7);
        body.addView(yearPicker);
        // Year changes matter for February in leap years: 2024 allows 29 days, 2025 allows 28.
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        });

        // OK is enabled at once with no validator, since each picker always holds a value.
        getOk().setEnabled(true);

        // A date stored by setDate before the pickers existed is applied here, and the day range
        // is recomputed for its month and year.
        if (date != null) {
            calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(date);
            dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
            monthPicker.setValue(calendar.get(Calendar.MONTH));
            yearPicker.setValue(calendar.get(Calendar.YEAR));
            updateDayRange();
        }
    }

    public Date getDate() {
        return date;
    }

    @Override
    public void onOkClicked() {
        // Starts from the current instant, so hour, minute and second of the result are those at
        // the moment OK is pressed; only day, month and year come from the pickers.
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        cal.set(Calendar.MONTH, monthPicker.getValue());
        cal.set(Calendar.YEAR, yearPicker.getValue());
        // The date is stored before the base class handles OK, so getDate already returns it
        // during that handling.
        date = cal.getTime();

        super.onOkClicked();
    }

    public void setDate(Date date) {
        this.date = date;
        // dayPicker is assigned only in fillContent; before that, the date is just stored and
        // fillContent applies it later.
        if (dayPicker != null) {
            calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(date);
            dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
            monthPicker.setValue(calendar.get(Calendar.MONTH));
            yearPicker.setValue(calendar.get(Calendar.YEAR));
            updateDayRange();
        }
    }

    private class StyledNumberPicker extends NumberPicker {
        public StyledNumberPicker(Context context) {
            super(context);
        }

        /**
         * Only the picker's EditText child is restyled: text size 40 on large screens or 50
         * otherwise, and a light grey colour.
         */
        private void styleText(View v) {
            if (v instanceof EditText) {
                EditText vv = (EditText) v;
                vv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen()?40:50));
                vv.setTextColor(Color.parseColor("#c0c0c0"));
            }
        }

        /**
         * Every addView overload styles the child after the base class adds it, so the picker's
         * text field gets the same look whichever overload it goes through.
         */
        @Override
        public void addView(View child) {
            super.addView(child);
            styleText(child);
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            styleText(child);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            super.addView(child, params);
            styleText(child);
        }
    }
}

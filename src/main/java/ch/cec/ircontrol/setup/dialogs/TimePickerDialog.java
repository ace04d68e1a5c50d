/*
 * Lets the user pick an hour and minute with two zero-padded NumberPickers separated by a colon,
 * and returns them as a Date when OK is pressed. An initial time can be given with setSelectedTime
 * before or after the content is built. If it comes before, it waits in selectedHour and
 * selectedMinute and is applied at the end of fillContent. The chosen time is combined with the
 * date at the moment of OK and read through getTime.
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
import android.widget.TextView;

import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerDialog extends SetupDialog {
    /**
     * -1 means nothing was preselected; fillContent applies these values only when both are zero
     * or above.
     */
    private int selectedHour = -1, selectedMinute = -1;
    private ZeroPaddedNumberPicker hourPicker, minutePicker;
    private Activity activity;
    private Date time;

    public TimePickerDialog(Activity parent, int parentWidth, int parentHeight) {
        super(parent, parentWidth, parentHeight, ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?330:460), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?320:500));
        activity = parent;
        setTitle("Select Time");
    }

    /**
     * Pushes the values into the pickers when they already exist and always stores them, since
     * fillContent reads the stored fields.
     */
    public void setSelectedTime(int hour, int minute) {
        selectedHour = hour;
        selectedMinute = minute;
        if (hourPicker != null) {
            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
        }
    }

    @Override
    public void fillContent(RelativeLayout parent, Object data) {
        // Create the background around the numbers
        RelativeLayout body = new RelativeLayout(parent.getContext());
        body.setBackgroundColor(Color.parseColor("#000000"));
        RelativeLayout.LayoutParams lp6;
        if (ScreenLayout.isLargeScreen()) {
            lp6 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(190), ScreenLayout.applyScale(190));
            lp6.setMargins(ScreenLayout.applyScale(70), ScreenLayout.applyScale(30), 0, 0);
        } else {
            lp6 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(260), ScreenLayout.applyScale(260));
            lp6.setMargins(ScreenLayout.applyScale(100), ScreenLayout.applyScale(60), 0, 0);
        }
        body.setLayoutParams(lp6);
        parent.addView(body);

        // Create the left number picker
        hourPicker = new ZeroPaddedNumberPicker(activity);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // Must follow setMinValue and setMaxValue because the labels are built from that range,
        // giving "00" to "23".
        hourPicker.formatDisplayedValues();
        hourPicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams lp5;
        if (ScreenLayout.isLargeScreen()) {
            lp5 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(94), ScreenLayout.applyScale(190));
        } else {
            lp5 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(130), ScreenLayout.applyScale(260));
        }
        lp5.setMargins(ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), 0, 0);
        hourPicker.setLayoutParams(lp5);
        body.addView(hourPicker);

        // Create the right number picker
        minutePicker = new ZeroPaddedNumberPicker(activity);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // The same for 0..59, producing 60 labels from "00" to "59".
        minutePicker.formatDisplayedValues();
        minutePicker.setBackgroundResource(R.drawable.numberpicker);
        RelativeLayout.LayoutParams lp4;
        if (ScreenLayout.isLargeScreen()) {
            lp4 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(95), ScreenLayout.applyScale(190));
            lp4.setMargins(ScreenLayout.applyScale(95), ScreenLayout.applyScale(2), 0, 0);
        } else {
            lp4 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(130), ScreenLayout.applyScale(260));
            lp4.setMargins(ScreenLayout.applyScale(130), ScreenLayout.applyScale(2), 0, 0);
        }
        minutePicker.setLayoutParams(lp4);
        body.addView(minutePicker);

        // Create the ':' between the number pickers
        TextView timeSep = new TextView(activity);
        timeSep.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen()?40:50));
        timeSep.setText(":");
        timeSep.setTextColor(Color.parseColor("#c0c0c0"));

        // -1 is MATCH_PARENT for both sides; the left and top margins set the colon in the gap
        // between the two pickers, part way down.
        RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(-1, -1);
        lp7.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?92:130), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?65:94), 0, 0);
        timeSep.setLayoutParams(lp7);
        body.addView(timeSep);

        getOk().setEnabled(true);

        // A time preselected with setSelectedTime is applied now that the pickers exist.
        if (selectedHour >= 0 && selectedMinute >= 0) {
            hourPicker.setValue(selectedHour);
            minutePicker.setValue(selectedMinute);
        }
    }

    public Date getTime() {
        return time;
    }

    @Override
    public void onOkClicked() {
        // Only hour and minute come from the pickers; the date, seconds and milliseconds stay
        // those of the moment OK is pressed. Example: picking 07:05 at 14:32:10 gives today at
        // 07:05:10.
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        cal.set(Calendar.MINUTE, minutePicker.getValue());
        time = cal.getTime();

        super.onOkClicked();
    }

    private class ZeroPaddedNumberPicker extends NumberPicker {
        public ZeroPaddedNumberPicker(Context context) {
            super(context);
        }

        private void styleText(View v) {
            if (v instanceof EditText) {
                EditText vv = (EditText) v;
                vv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen()?40:50));
                vv.setTextColor(Color.parseColor("#c0c0c0"));
            }
        }

        /**
         * Builds one label per value from min to max, prefixing single digits with 0. Index i-min
         * lines up with the picker's offset, so with min 0 the value 7 sits at index 7 and shows
         * "07".
         */
        public void formatDisplayedValues() {
            int min = getMinValue(), max = getMaxValue();
            String[] result = new String[max - min + 1];
            for (int i = min; i <= max; ++i) {
                String s1 = Integer.toString(i);
                if (s1.length() == 1)
                    s1 = "0" + s1;
                result[i - min] = s1;
            }
            setDisplayedValues(result);
        }

        /**
         * Each addView overload restyles the added child, so the picker's own EditText shows large
         * light grey digits like the colon beside it.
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

// Stand-in for the MonthPickerDialog library (com.whiteelephant.monthpicker): no repository reachable here serves it.
package com.whiteelephant.monthpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Arrays;

public class MonthPickerDialog {
    private static final String[] MONTHS = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};

    public interface OnDateSetListener {
        void onDateSet(int selectedMonth, int selectedYear);
    }

    public static class Builder {
        private Context context;
        private OnDateSetListener listener;
        private int month, year, minYear, maxYear, minMonth = 0, maxMonth = 11;
        private String title;
        NumberPicker monthPicker, yearPicker;

        public Builder(Context context, OnDateSetListener listener, int year, int month) {
            this.context = context;
            this.listener = listener;
            this.year = year; this.minYear = year; this.maxYear = year;
            this.month = month;
        }

        public Builder setActivatedMonth(int month) { this.month = month; return this; }
        public Builder setActivatedYear(int year) { this.year = year; return this; }
        public Builder setMinYear(int minYear) { this.minYear = minYear; return this; }
        public Builder setMaxYear(int maxYear) { this.maxYear = maxYear; return this; }
        public Builder setMinMonth(int minMonth) { this.minMonth = minMonth; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setMonthRange(int minMonth, int maxMonth) { this.minMonth = minMonth; this.maxMonth = maxMonth; return this; }

        /**
         * Returns a plain AlertDialog holding two NumberPickers, whereas the library's build()
         * returns its own MonthPickerDialog.
         */
        public AlertDialog build() {
            monthPicker = new NumberPicker(context);
            monthPicker.setMinValue(minMonth);
            monthPicker.setMaxValue(maxMonth);
            monthPicker.setDisplayedValues(Arrays.copyOfRange(MONTHS, minMonth, maxMonth + 1));
            monthPicker.setValue(Math.max(minMonth, Math.min(maxMonth, month)));
            yearPicker = new NumberPicker(context);
            yearPicker.setMaxValue(maxYear);
            yearPicker.setMinValue(minYear);
            yearPicker.setValue(Math.max(minYear, Math.min(maxYear, year)));

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(monthPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(yearPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(layout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDateSet(monthPicker.getValue(), yearPicker.getValue());
                        }
                    })
                    .create();
        }
    }
}

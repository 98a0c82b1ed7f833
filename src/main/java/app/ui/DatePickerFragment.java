/*
 * Dialog fragment that opens a date picker preset to today. When the user confirms, it passes the
 * picked date as a Calendar to the listener set through setListener. With no listener, the choice
 * is dropped.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.valdeza.turunjoukkoliikenne.R;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment{
        /**
         * May be null. It is read only when a date is confirmed, so it can be set before or after
         * the dialog is shown.
         */
        private DateSelectedListener listener;

        public interface DateSelectedListener {
            void onDateSelected(Calendar calendar);
        }

        public void setListener(DateSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Month is zero-based (January is 0), which DatePickerDialog also expects, so it
            // passes through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(
                    getActivity(),
                    R.style.MaterialDatePickerTheme, new
                    DateSetListener(),
                    year,
                    month,
                    day
            );
        }

        class DateSetListener implements DatePickerDialog.OnDateSetListener {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Starts from the current time and overwrites only year, month and day, so the
                // hour, minute and second keep their current values. Month arrives zero-based:
                // March is 2.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);

                // formatter
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.ENGLISH);
                // format calendar
                String date = formatter.format(calendar.getTime());
                // listener
                if (listener != null) {
                    listener.onDateSelected(calendar);
                }
            }
        }
    }

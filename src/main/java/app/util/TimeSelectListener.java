package app.util;

/** Told which row of the pickup-time list was chosen. */
public interface TimeSelectListener {
    void onTimeSelected(int position);
}

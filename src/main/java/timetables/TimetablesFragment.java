package timetables;

import app.ui.MapWebFragment;

/**
 * The timetables tab: the timetable web page given as "target_url". Links to other hosts open
 * outside the app, as on the map pages.
 */
public class TimetablesFragment extends MapWebFragment {
}

/*
 * Shows two tappable choices over a background image loaded only from cache, and tells a listener
 * set by the host which one was tapped. Taps map to fixed codes: 1 for the from-start layout and 2
 * for the from-stop layout. Taps are dropped while no listener is set.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.NetworkPolicy;

import app.util.PicassoHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * A FolixChoiceFragment fragment containing a choice control.
 */
public class FolixChoiceFragment extends Fragment {

    public interface ChoiceListener {
        void onSelected(int choice);
    }

    /**
     * Null until setListener is called; the click handlers read it at tap time, so it may be set
     * before or after the view is created.
     */
    private ChoiceListener listener;

    public FolixChoiceFragment() {
    }

    public static FolixChoiceFragment newInstance() {
        FolixChoiceFragment fragment = new FolixChoiceFragment();
        // The arguments bundle stays empty, so the factory passes no state into the fragment.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void onFromStartClick(View view) {
        if ( listener != null ) {
            listener.onSelected(1);
        }
    }

    private void onFromStopClick(View view) {
        if ( listener != null ) {
            listener.onSelected(2);
        }
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_folix_choice, container, false);

        // background image loading.. no network usage
        ImageView backgroundImage = view.findViewById(R.id.folixBackgroundImage);
        // NetworkPolicy.OFFLINE makes Picasso serve the image from its caches only, without a
        // network fetch.
        PicassoHelper.load(getContext(), backgroundImage, "background_main", NetworkPolicy.OFFLINE);

        LinearLayout btnStart = view.findViewById(R.id.from_start_layout);
        LinearLayout btnStop = view.findViewById(R.id.from_stop_layout);

        btnStart.setOnClickListener(this::onFromStartClick);
        btnStop.setOnClickListener(this::onFromStopClick);

        return view;
    }

}

/*
 * Picks one fragment per creation from the launch extras and places it in the container under a
 * tag that records which kind it is. onStart reads that tag back to put a URL page into its
 * loading state.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.CustomerFeedbackFragment;
import app.ui.WebPageFragment;
import app.util.LocaleHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Hosts the feedback form for an id, or a WebPageFragment showing ext_url when that extra is
 * non-empty.
 */
public class CustomerFeedbackActivity extends AppCompatActivity {

    /**
     * Defaults to empty, so missing extras or a null Bundle still pick the feedback-form path.
     */
    private String feedbackId = "";
    private String extUrl = "";
    private String feedbackTag = "appFeedback";
    private Fragment feedbackFragment = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            feedbackId = extras.getString("id", "");
            extUrl = extras.getString("ext_url", "");
        }

        if (extUrl.isEmpty()) {
            this.feedbackFragment = CustomerFeedbackFragment.newInstance(feedbackId);
        } else {
            feedbackTag = "urlFeedback";
            Bundle arguments = new Bundle();
            arguments.putString("target_url", extUrl);
            WebPageFragment frag = new WebPageFragment();
            this.feedbackFragment = frag;
            frag.setArguments(arguments);
        }

        // replace leaves this fragment as the only one in the container, under the chosen tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, feedbackFragment, feedbackTag).commit();

    }

    @Override
    public void onStart() {
        super.onStart();

        if (feedbackFragment != null) {
            String tag = feedbackFragment.getTag();
            // Only the URL variant gets the loading state. The cast holds because this tag is set
            // only together with a WebPageFragment.
            if (tag != null && tag.equals("urlFeedback")) {
                ((WebPageFragment) feedbackFragment).setLoading(true);
            }
        }
    }
}

/*
 * Builds a tabbed pager of feedback pages from the flags of the cached shop info. Each flag
 * becomes one page: a web page for the flag's localized URL when the flag has a "url" key,
 * otherwise a customer-feedback fragment for the id passed in the intent. onCreate parses the
 * flags into items, sets up the pager, adapter and tabs, and only then calls rebuildPages to fill
 * pages. items and pages share positions, and the adapter reads pageCount, items for titles and
 * pages for fragments, so the two lists must be kept in step.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.account.WalletSdk;
import app.api.ResponseCache;
import app.model.PaymentRequest;
import app.ui.CustomerFeedbackFragment;
import app.ui.MapWebFragment;
import app.ui.WebExternalPageFragment;
import app.util.LocaleHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.utils.CustomViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerMultiFeedbackActivity extends AppCompatActivity {

    LinearLayout rootContainer;
    /**
     * Stays empty when the intent has no extras or no "id" extra, and is handed to every non-web
     * page.
     */
    private String feedbackId = "";
    private final List<Fragment> pages = new ArrayList<>();
    CustomViewPager viewPager = null;
    private FeedbackPagerAdapter pagerAdapter = null;
    private ArrayList<FeedbackItem> items = new ArrayList<>();
    /**
     * The adapter reports this as its page count, so the pager shows no pages until rebuildPages
     * sets it.
     */
    private int pageCount = 0;

    private static class FeedbackItem {
        public String description = "";
        public Boolean hasUrl = false;
        public String url = "";
    }

    /**
     * Turns each JSON object in flags into an item, skipping entries that are not objects; a null
     * or empty array gives an empty list. Description and URL are objects keyed by language, and
     * only the userLanguage entry is kept. For example, with userLanguage "fi", a flag whose "url"
     * is {"en":"x"} gives hasUrl true and url "".
     */
    private ArrayList<FeedbackItem> parseItems(JSONArray flags, String userLanguage){
        ArrayList<FeedbackItem> newItems = new ArrayList<>();
        if ((flags != null) && (flags.length() > 0)) {
            for (int n = 0; n < flags.length(); n++) {
                JSONObject flag = flags.optJSONObject(n);
                if (flag != null) {
                    FeedbackItem newItem = new FeedbackItem();
                    String category = flag.optString("category", "");

                    //Description
                    JSONObject description = flag.optJSONObject("description");
                    if ((description != null) && (description.length() > 0)) {
                        newItem.description = description.optString(userLanguage, "");
                    }

                    //URL
                    newItem.hasUrl = flag.has("url");
                    // hasUrl comes from the key alone, so a "url" that is not an object, or lacks
                    // the user's language, still produces a web page with an empty url.
                    JSONObject url = flag.optJSONObject("url");
                    if ((url != null) && (url.length() > 0)) {
                        newItem.url = url.optString(userLanguage, "");
                    }

                    newItems.add(newItem);

                } //if flag is not null
            }    //for
        }    //if
        return newItems;
    }

    /**
     * Creates one fragment per item, in item order, and must run after pagerAdapter exists because
     * it ends by notifying it.
     */
    private void rebuildPages(){
        pages.clear();
        pageCount = 0;

        for (FeedbackItem item : items) {
            Fragment newPage;

            if (item.hasUrl) {
                MapWebFragment webPage = new MapWebFragment();
                webPage.setPageStateListener(new WebExternalPageFragment.PageStateListener() {
                    @Override
                    public void onLoadStateChanged(int loadState) {
                    }

                    // Runs when the web page resumes, and turns on the loading state of the first
                    // page only when the first item is a web page.
                    @Override
                    public void onResumed() {
                        if (items.get(0).hasUrl) {
                            ((WebExternalPageFragment) pages.get(0)).setLoading(true);
                        }
                    }
                });
                // The web page reads its address from the "target_url" argument.
                Bundle bundle = new Bundle();
                bundle.putString("target_url", item.url);
                webPage.setArguments(bundle);
                newPage = webPage;
            } else {
                newPage = CustomerFeedbackFragment.newInstance(feedbackId);
            }
            pages.add(newPage);
        }

        // pageCount is set only after the list is complete, so getCount matches pages.size() when
        // the adapter is notified.
        pageCount = pages.size();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_feedback);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            feedbackId = bundle.getString("id", "");
        }

        //Page container
        rootContainer = findViewById(R.id.container);
        // Clears the layout's own children so the pager created below is the only view in the
        // container.
        rootContainer.removeAllViews();

        //The pager view is created in code
        viewPager = new CustomViewPager(this, null);
        // A FragmentPagerAdapter needs its container to have a view id to attach page fragments,
        // so one is generated because the pager is not inflated from XML.
        viewPager.setId(View.generateViewId());
        rootContainer.addView(viewPager);
        pagerAdapter = new FeedbackPagerAdapter(getSupportFragmentManager());

        PaymentRequest paymentRequest;
        paymentRequest = ResponseCache.getCachedShopInfo();
        // The current wallet language selects which localized description and URL each item keeps.
        String userLanguage = WalletSdk.getInstance().getCurrentLanguage();
        items = parseItems(paymentRequest.getFlags(), userLanguage);

        //View pager setup
        viewPager.setSaveFromParentEnabled(false);
        viewPager.setPagingEnabled(true);
        // Keeps up to two pages on each side of the current one alive, so nearby web pages are not
        // recreated while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Positions in items and pages match, so the selected index picks both the flag
                // and its fragment.
                if (items.get(i).hasUrl) {
                    if ((pages != null) && (pages.size() > 0)) {
                        ((MapWebFragment) pages.get(i)).setLoading(true);
                    }
                }
            }
        });

        //Tab arrangement
        TabLayout tabs = findViewById(R.id.pageTabs);
        // Tab labels come from getPageTitle, which is each item's description.
        tabs.setupWithViewPager(viewPager);

        rebuildPages();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class FeedbackPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        FeedbackPagerAdapter(FragmentManager fragmentManager) {
            // Behavior 1 is the mode in which only the current page's fragment is resumed, so
            // other pages stay at the started state.
            super(fragmentManager, 1);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).description;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for the position; the adapter asks for it only when no
            // fragment for that position is already attached.
            return pages.get(position);
        }
    }
}

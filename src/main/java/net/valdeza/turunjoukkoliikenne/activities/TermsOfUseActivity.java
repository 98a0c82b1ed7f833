/*
 * Shows the license terms in a web page fragment and returns RESULT_OK or RESULT_CANCELED to its
 * caller through the OK and Cancel buttons. The fragment's load listener decides whether the agree
 * checkbox appears, and the checkboxShown flag it sets gates whether a checkbox change may enable
 * OK. onStart then applies either an online or an offline layout on top of that state. Links whose
 * URL contains the checked domain string open in an external viewer instead of loading in the
 * page.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.account.WalletSdk;
import app.ui.WebPageFragment;
import app.util.CurrentLanguage;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

public class TermsOfUseActivity extends AppCompatActivity
{
    private Button okButton;
    private Button cancelButton;
    private TextView termsText;
    private CheckBox agreeCheckBox;
    /**
     * Becomes true only once the terms page has loaded and false if loading fails; while it is
     * false, checkbox changes never touch the OK button.
     */
    private boolean checkboxShown=false;

    /**
     * Checked-change handler: mirrors the checked state onto OK, but only after the page has
     * loaded.
     */
    private void onAgreeToggled(CompoundButton compoundButton, boolean value)
    {
        if (checkboxShown)
            okButton.setEnabled(value);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Builds the callbacks that the terms fragment calls when its page loads or fails.
     */
    WebPageFragment.PageStateListener createLoadListener()
    {
        return new WebPageFragment.PageStateListener()
        {
            @Override
            public void onPageLoaded(int ret)
            {
                // checkboxShown is set before setChecked(true), so if this changes the state, the
                // checked-change handler already sees the flag and enables OK. The box stays
                // disabled, so the user cannot uncheck it.
                agreeCheckBox.setVisibility(View.VISIBLE);
                checkboxShown=true;
                agreeCheckBox.setEnabled(false);
                agreeCheckBox.setChecked(true);
            }

            @Override
            public void onPageFailed(int ret)
            {
                // On failure the checkbox stays disabled and this callback does not change OK.
                checkboxShown=false;
                agreeCheckBox.setEnabled(false);
            }
        };
    }

    /**
     * Returns RESULT_CANCELED with an empty intent and closes; onOkClick does the same with
     * RESULT_OK.
     */
    public void onCancelClick(View view)
    {
        Intent intent = new Intent();
        setResult(AppCompatActivity.RESULT_CANCELED,intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_terms);
        StatusBarHelper.setStatusBarColor(this,R.color.statusBarColor);


        okButton=findViewById(R.id.btnOk);
        cancelButton=findViewById(R.id.btnCancel);
        termsText=findViewById(R.id.termsText);
        termsText.setText(getString(R.string.accept_terms_of_use));
        agreeCheckBox=findViewById(R.id.cbAgree);
        // Disabled until the page listener runs, so it cannot be toggled before the terms are
        // shown.
        agreeCheckBox.setEnabled(false);
        agreeCheckBox.setOnCheckedChangeListener((compoundButton, b) ->
        {
            this.onAgreeToggled(compoundButton, b);
        });

        // If getCurrentLanguage returns "ru", the checkbox gets the R.string.loan_cb_agree label;
        // any other value keeps the label from the layout.
        String sessionToken=WalletSdk.getInstance().getCurrentLanguage();
        if (sessionToken.equals("ru"))
            agreeCheckBox.setText(R.string.loan_cb_agree);

        // The arguments tell the fragment to load the "license" page in the current language
        // without setting the user login. The listener is attached before the transaction so load
        // callbacks reach this activity.
        TermsWebFragment terms=new TermsWebFragment();
        Bundle args=new Bundle();
        args.putString("command","license");
        args.putString("command_params",CurrentLanguage.get());
        args.putBoolean("set_user_login",false);
        terms.setArguments(args);
        terms.setListener(createLoadListener());

        // Replaces whatever is in the container with the terms page, tagged "termsActivity".
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container,terms,"termsActivity")
                .commit();
    }

    public void onOkClick(View view)
    {
        Intent intent = new Intent();
        setResult(AppCompatActivity.RESULT_OK,intent);
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, after onCreate. Offline: the prompt is hidden, and until the terms
        // page has loaded OK is disabled and the checkbox hidden. Online: OK and Cancel are hidden,
        // and the checkbox is forced checked and disabled.
        if (!WalletSdk.getInstance().isOnline())
        {
            okButton.setEnabled(checkboxShown && agreeCheckBox.isChecked());
            agreeCheckBox.setVisibility(checkboxShown ? View.VISIBLE : View.GONE);
            termsText.setVisibility(View.GONE);
        }
        else
        {
            termsText.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            agreeCheckBox.setChecked(true);
            agreeCheckBox.setEnabled(false);
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * Declared static so the fragment manager can recreate it without an enclosing activity
     * instance.
     */
    public static class TermsWebFragment extends WebPageFragment
    {
        @Override
        public boolean shouldInterceptUrl(String url)
        {
            // A matching URL is handed to an external viewer through ACTION_VIEW, and the method
            // returns true. A null or any other URL returns false and is left to WebPageFragment.
            if ((url!=null) && (url.contains("hsl.fi")))
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }

            return false;
        }
    }
}

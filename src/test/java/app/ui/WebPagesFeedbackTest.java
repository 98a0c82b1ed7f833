package app.ui;

import static net.valdeza.turunjoukkoliikenne.TestWaits.call;
import static net.valdeza.turunjoukkoliikenne.TestWaits.loadServerInfo;
import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.CustomerFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerMultiFeedbackActivity;

/**
 * Customer feedback and payment dispute against the stand-in backend: the form sends
 * consumerdispute with the shop's category; the shop's feedback pages open as tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesFeedbackTest {
    private Context context;
    private WalletSdk sdk;

    @Before
    public void startApp() throws Exception {
        startCore();
        context = RuntimeEnvironment.getApplication();
        sdk = WalletSdk.getInstance();
        loadServerInfo(sdk);
    }

    @Test
    public void paymentDisputeIsSentWithTheChosenCategory() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", "rider@example.com");
        params.put("consumer_str_password", "first-secret-1");
        assertTrue(call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache")).isAccepted());

        Intent intent = new Intent(context, CustomerFeedbackActivity.class).putExtra("id", "T-1001");
        FragmentActivity activity = Robolectric.buildActivity(CustomerFeedbackActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.edFeedbackEmail).getVisibility());
        Spinner categories = activity.findViewById(R.id.category_spinner);
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals("Service feedback", categories.getAdapter().getItem(0));
        assertEquals("Payment dispute", categories.getAdapter().getItem(1));
        categories.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.feedback)).setText("Charged twice for one ticket");
        activity.findViewById(R.id.buttonOk).performClick();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(app.dialogs.OkDialog.class.getName()) != null));
        List<JSONObject> received = backend.StandInBackend.receivedDisputes();
        assertEquals(1, received.size());
        assertEquals("T-1001", received.get(0).getString("id"));
        assertEquals("payment", received.get(0).getString("category"));
        assertEquals("Charged twice for one ticket", received.get(0).getString("text"));

        DialogFragment ok = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(app.dialogs.OkDialog.class.getName());
        TextView message = ok.getDialog().findViewById(R.id.text_message);
        assertEquals(context.getString(R.string.dispute_dlg_accept_message), message.getText().toString());
    }

    @Test
    public void virtualUserGivesAValidEmailBeforeTheFeedbackIsSent() throws Exception {
        assertTrue(call(m -> VirtualConsumerManager.getInstance().registerVirtualConsumer(m, "en", null)).isAccepted());

        FragmentActivity activity = Robolectric.buildActivity(CustomerFeedbackActivity.class,
                new Intent(context, CustomerFeedbackActivity.class)).setup().get();
        TextInputLayout email = activity.findViewById(R.id.edFeedbackEmail);
        assertEquals(View.VISIBLE, email.getVisibility());
        ((EditText) activity.findViewById(R.id.feedback)).setText("The app is fine");
        email.getEditText().setText("not-an-email");
        activity.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(context.getString(R.string.text_validator_invalid_email), String.valueOf(email.getError()));
        assertTrue(backend.StandInBackend.receivedDisputes().isEmpty());

        email.getEditText().setText("rider@example.com");
        activity.findViewById(R.id.buttonOk).performClick();
        assertTrue(waitFor(() -> backend.StandInBackend.receivedDisputes().size() == 1));
        assertEquals("", backend.StandInBackend.receivedDisputes().get(0).optString("id"));
        // once the e-mail is accepted the form no longer asks for it
        assertTrue(waitFor(() -> sdk.getConsumerSession().isAccountActive()));
        FragmentActivity again = Robolectric.buildActivity(CustomerFeedbackActivity.class,
                new Intent(context, CustomerFeedbackActivity.class)).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.edFeedbackEmail).getVisibility());
    }

    @Test
    public void shopFeedbackPagesOpenAsTabs() throws Exception {
        Intent intent = new Intent(context, CustomerMultiFeedbackActivity.class).putExtra("id", "");
        FragmentActivity activity = Robolectric.buildActivity(CustomerMultiFeedbackActivity.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.pageTabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Help", tabs.getTabAt(0).getText().toString());
        assertEquals("Payment dispute", tabs.getTabAt(3).getText().toString());

        // the first page is the shop's help page, loaded when the screen resumes
        WebView web = ((MapWebFragment) activity.getSupportFragmentManager().getFragments().get(0)).getWebView();
        assertTrue(WebPagesJobsTest.serve(web).contains("<h1>Help</h1>"));
        assertEquals(View.VISIBLE, web.getVisibility());

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.feedback) != null);
    }
}

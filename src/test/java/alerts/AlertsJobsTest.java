package alerts;

import static net.valdeza.turunjoukkoliikenne.TestWaits.call;
import static net.valdeza.turunjoukkoliikenne.TestWaits.loadServerInfo;
import static net.valdeza.turunjoukkoliikenne.TestWaits.resetStatic;
import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.dialogs.ImageZoomDialog;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.ui.NullSafeShadowWebView;
import app.util.PicassoHelper;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo.ServiceInfoManageSubjectsActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo.TouchImageView;

/**
 * The service alerts tab against the stand-in backend's feed: the traffic tab lists it, the own
 * tab lists only the subjects ticked in ServiceInfoManageSubjectsActivity, and an alert picture
 * opens zoomed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullSafeShadowWebView.class)
public class AlertsJobsTest {
    /** The feed's line 1 alert in the app language (en), or in Finnish while the feed has no "en" texts. */
    private static final List<String> LINE1_TITLE = List.of("Line 1 cancelled", "Linja 1 peruttu");
    private Context context;

    @Before
    public void startApp() throws Exception {
        // spinners report a selection as a device does (only a changed one), as MainActivity expects
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        startCore();
        context = RuntimeEnvironment.getApplication();
        // what MainActivity does at its start (Picasso's threads do not outlive a test)
        resetStatic(com.squareup.picasso.Picasso.class, "singleton", null);
        PicassoHelper.init(context);
        loadServerInfo(WalletSdk.getInstance());
    }

    @Test
    public void alertsTabListsTheFeedAndTheOwnTabOnlyTheChosenSubjects() {
        // a logged-in user's main screen; the alerts tab of its bottom navigation
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", "alerts@example.com");
        params.put("consumer_str_password", "alerts-secret-1");
        assertTrue(call(m -> WalletSdk.getInstance().getConsumerSession().registerConsumer(m, params, "force_skip_cache")).isAccepted());
        assertTrue(call(m -> WalletSdk.getInstance().submitConsumerForm(m, "alerts@example.com", "alerts-secret-1", null)).isAccepted());
        WalletSdk.getInstance().setConsumerName("1357");
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        BottomNavigationView nav = host.get().findViewById(R.id.bottom_navigation);
        assertTrue(waitFor(() -> nav.getMenu().findItem(42003) != null));
        nav.setSelectedItemId(42003);
        assertTrue(waitFor(() -> !host.get().getSupportFragmentManager().findFragmentByTag("fragmentServiceInfo").isHidden()));

        assertTrue(waitFor(() -> listOf(host, ServiceAlertsFragment.class) != null
                && listOf(host, ServiceAlertsFragment.class).getAdapter().getItemCount() == 3));
        RecyclerView traffic = listOf(host, ServiceAlertsFragment.class);
        assertTrue(waitFor(() -> traffic.getChildCount() > 0));
        // the bus switch starts selected: the bus alert comes first
        assertTrue(LINE1_TITLE.contains(((TextView) traffic.getChildAt(0).findViewById(R.id.title)).getText().toString()));

        // nothing followed yet: the own tab shows its empty text and the button to choose subjects
        Fragment own = fragmentOf(host, UserChoiceFragment.class);
        assertEquals(View.VISIBLE, own.getView().findViewById(R.id.no_subjects_to_follow).getVisibility());
        own.getView().findViewById(R.id.manage_subjects_button).performClick();
        Intent next = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ServiceInfoManageSubjectsActivity.class.getName(), next.getComponent().getClassName());

        host.pause().stop();
        ActivityController<ServiceInfoManageSubjectsActivity> manage =
                Robolectric.buildActivity(ServiceInfoManageSubjectsActivity.class, next).setup();
        RecyclerView subjects = manage.get().findViewById(R.id.subjects_list);
        assertTrue(waitFor(() -> subjects.getChildCount() >= 2));
        CheckBox line1 = null;
        for (int i = 0; i < subjects.getChildCount(); i++) {
            CheckBox box = subjects.getChildAt(i).findViewById(R.id.title);
            if (box.getText().toString().equals("Line 1")) line1 = box;
        }
        assertNotNull(line1);
        line1.performClick();
        manage.get().findViewById(R.id.subjects_done).performClick();
        assertTrue(manage.get().isFinishing());
        assertEquals(List.of("LINEID_1"), WebServiceCache.getInstance().getObject("srvInfoSelections"));

        host.restart().start().resume();
        RecyclerView ownList = own.getView().findViewById(R.id.alerts_list);
        assertTrue(waitFor(() -> ownList.getAdapter().getItemCount() == 2 && ownList.getChildCount() > 0));
        assertEquals(View.GONE, own.getView().findViewById(R.id.no_subjects_to_follow).getVisibility());
        assertTrue(LINE1_TITLE.contains(((TextView) ownList.getChildAt(0).findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void alertPictureOpensZoomedInTheZoomDialog() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ImageZoomDialog zoom = new ImageZoomDialog(host.get(), backend.StandInBackend.BASE + "/files/logo.png");
        zoom.showZoomFragment(zoom);
        assertTrue(waitFor(() -> zoom.getDialog() != null));
        TouchImageView image = zoom.getDialog().findViewById(R.id.imageView);
        assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
        assertEquals(2.0f, image.getCurrentZoom(), 0.001f);

        // a turn of the screen opens the same picture again
        host.recreate();
        ImageZoomDialog turned = (ImageZoomDialog) host.get().getSupportFragmentManager().findFragmentByTag("ImageZoomActivity");
        assertTrue(waitFor(() -> turned.getDialog() != null));
        TouchImageView again = turned.getDialog().findViewById(R.id.imageView);
        assertTrue(waitFor(() -> again.getCurrentZoom() == 2.0f));
    }

    private static Fragment fragmentOf(ActivityController<? extends AppCompatActivity> host, Class<?> type) {
        Fragment screen = host.get().getSupportFragmentManager().findFragmentByTag("fragmentServiceInfo");
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (f.getClass() == type && f.getView() != null) return f;
        }
        return null;
    }

    private static RecyclerView listOf(ActivityController<? extends AppCompatActivity> host, Class<?> type) {
        Fragment f = fragmentOf(host, type);
        return f == null ? null : f.getView().findViewById(R.id.alerts_list);
    }
}

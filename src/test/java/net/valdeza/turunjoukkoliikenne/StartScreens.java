package net.valdeza.turunjoukkoliikenne;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the start tests and LaunchApp: starts the stand-in backend, launches the
 * manifest's launcher activity, lets the main looper run while the backend answers on its own
 * threads, and reads what the user sees (the start screen shown, the activities started).
 */
public final class StartScreens {

    static final long WAIT_MS = 15_000;

    final FragmentActivity activity;
    private final List<Intent> started = new ArrayList<>();

    StartScreens(FragmentActivity activity) {
        this.activity = activity;
    }

    /** The MAIN/LAUNCHER activity the manifest declares. */
    @SuppressWarnings("unchecked")
    static Class<? extends FragmentActivity> launcherClass() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        return (Class<? extends FragmentActivity>) Class.forName(found.get(0).activityInfo.name);
    }

    /** Singletons of one app process; a new process starts without them. */
    private static final String[] PROCESS_SINGLETONS = {
            "app.account.WalletSdk", "app.api.WebServiceCache", "app.api.OnlineStatus", "app.auth.VirtualConsumerManager",
            "app.util.AssetsPropertyReader", "app.util.PinLockManager", "app.util.BrightnessHelper",
            "app.startup.TrackerHub", "app.security.TimeProvider", "app.security.LocationFinder"};

    /**
     * A new app process, as after the app was closed: the singletons are dropped (stored
     * preferences stay) and the Application's onCreate runs again.
     */
    static void newProcess() throws Exception {
        for (String name : PROCESS_SINGLETONS) {
            Class<?> cls = Class.forName(name);
            java.lang.reflect.Field f = cls.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field init = Class.forName("app.account.WalletSdk").getDeclaredField("initialized");
        init.setAccessible(true);
        init.set(null, Boolean.FALSE);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts the backend and the launcher activity, as tapping the app's icon does (or a link). */
    @SuppressWarnings("unchecked")
    static StartScreens launch(Intent intent) throws ClassNotFoundException {
        backend.StandInBackend.start();
        if (System.getenv("START_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Class<? extends FragmentActivity> cls = launcherClass();
        if (intent != null) {
            // a link is opened by the activity whose manifest filter takes it
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            cls = (Class<? extends FragmentActivity>) Class.forName(target.activityInfo.name);
        }
        FragmentActivity a = intent == null ? Robolectric.buildActivity(cls).setup().get()
                : Robolectric.buildActivity(cls, intent).setup().get();
        StartScreens s = new StartScreens(a);
        s.pump(200);
        return s;
    }

    /** Lets the main looper run (clock included) for about ms of real time. */
    void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
            drainStarted();
        } while (System.currentTimeMillis() < end);
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Launcher → region → login selection (location already allowed). */
    static StartScreens toLoginSelect(Intent intent) throws Exception {
        grantLocation();
        StartScreens app = launch(intent);
        assertTrue("region screen", app.waitForScreen("region"));
        app.clickListItem("region", R.id.region_list, 0);
        assertTrue("login selection", app.waitForScreen("loginSelect"));
        return app;
    }

    /** A new user's "Continue without registration": the terms accepted, then the new PIN, until MainActivity starts. */
    public static StartScreens startWithoutRegistration(String pin) throws Exception {
        StartScreens app = toLoginSelect(null);
        app.click("loginSelect", R.id.purchaseWithoutRegButton);
        assertTrue("terms screen", app.waitForScreen("terms"));
        app.finishWebPage("terms");
        app.acceptTerms();
        app.giveNewPin(pin);
        return app;
    }

    /** The new-PIN screen as the user fills it in: the PIN typed, OK, until MainActivity starts. */
    void giveNewPin(String pin) {
        assertTrue("new PIN screen", waitForScreen("newPin"));
        type("newPin", R.id.newPinArea, pin);
        click("newPin", R.id.new_pin_ok_btn);
        assertTrue("MainActivity started", waitForStarted(MAIN_ACTIVITY));
    }

    boolean waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long end = start + WAIT_MS;
        if (System.getenv("START_LOG") != null) {
            System.out.println("StartScreens: wait from " + screen() + " at " + new Throwable().getStackTrace()[1]);
        }
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drainStarted();
            if (condition.getAsBoolean()) {
                if (System.getenv("START_LOG") != null) {
                    System.out.println("StartScreens: reached " + screen() + " after " + (System.currentTimeMillis() - start) + " ms");
                }
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Tag of the start screen the user sees: the topmost shown one (screens share one container). */
    String screen() {
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Fragment f = shown.get(i);
            if (f.isAdded() && !f.isHidden() && f.getView() != null && f.getTag() != null) return f.getTag();
        }
        return null;
    }

    boolean waitForScreen(String tag) {
        boolean reached = waitFor(() -> tag.equals(screen()));
        if (!reached) System.out.println("StartScreens: waited for " + tag + ", the user sees " + screen() + " " + startState());
        return reached;
    }

    /** The start flow's state (navigation target, start step, previous screen), for failure messages. */
    String startState() {
        try {
            Object vm = new androidx.lifecycle.ViewModelProvider(activity).get(
                    (Class<androidx.lifecycle.ViewModel>) Class.forName(activity.getClass().getPackage().getName() + ".AppStartViewModel"));
            StringBuilder sb = new StringBuilder();
            for (String f : new String[] {"navigationTarget", "startStep", "currentFragment", "initialFragment", "errorMessage"}) {
                java.lang.reflect.Field field = vm.getClass().getDeclaredField(f);
                field.setAccessible(true);
                Object v = field.get(vm);
                if (v instanceof androidx.lifecycle.LiveData) v = ((androidx.lifecycle.LiveData<?>) v).getValue();
                sb.append(f).append('=').append(v).append(' ');
            }
            return sb.toString();
        } catch (Exception e) {
            return "(" + e + ")";
        }
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    View view(String tag, int id) {
        return fragment(tag).requireView().findViewById(id);
    }

    void click(String tag, int id) {
        view(tag, id).performClick();
        pump(100);
    }

    void type(String tag, int id, String text) {
        View v = view(tag, id);
        EditText edit = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v;
        edit.setText(text);
        pump(50);
    }

    String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    void clickListItem(String tag, int id, int position) {
        ListView list = (ListView) view(tag, id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        pump(100);
    }

    /**
     * The web engine's part for a web page the app shows inside a start screen: Robolectric's
     * WebView loads nothing, so the page the app asked for is reported as loaded to its client.
     */
    void finishWebPage(String tag) {
        android.webkit.WebView web = findWebView(fragment(tag).requireView());
        String url = shadowOf(web).getLastLoadedUrl();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        pump(100);
    }

    private static android.webkit.WebView findWebView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.webkit.WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Accepts the loaded terms as a user does: the box is ticked, OK. */
    void acceptTerms() {
        view("terms", R.id.cbAgree).performClick();
        click("terms", R.id.btnOk);
    }

    /** The texts of the dialog the user sees (a dialog fragment of the activity), or "" without one. */
    String dialogText() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment) {
                android.app.Dialog d = ((androidx.fragment.app.DialogFragment) f).getDialog();
                if (d != null && d.isShowing()) {
                    StringBuilder sb = new StringBuilder();
                    collectTexts(d.getWindow().getDecorView(), sb);
                    return sb.toString();
                }
            }
        }
        return "";
    }

    private static void collectTexts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), sb);
        }
    }

    /** The permission answer the system gives: the user allows what the app asked for. */
    void grantRequestedPermissions() {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        for (int i = 0; i < results.length; i++) results[i] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        pump(100);
    }

    private void drainStarted() {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) started.add(i);
    }

    static final String MAIN_ACTIVITY = "net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity";

    /** The intent that started the named activity, if the app has fired one. */
    Intent startedActivity(String className) {
        drainStarted();
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) return i;
        }
        return null;
    }

    boolean waitForStarted(String className) {
        return waitFor(() -> startedActivity(className) != null);
    }

    /** Saves what the window shows to target/screenshots/name.png. */
    File screenshot(String name) throws Exception {
        pump(100);
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

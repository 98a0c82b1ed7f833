/*
 * Asks the user for camera permission and reports the outcome through the activity result. The
 * result starts as RESULT_CANCELED and becomes RESULT_OK only when the camera request is granted.
 * The continue button asks WalletSdk to request the permission; its success callback calls
 * ActivityCompat.requestPermissions with a code from AppInfo.permissionCodes, and
 * onRequestPermissionsResult maps the code back through AppInfo.permissionNames. A denial that the
 * system will no longer prompt for leads to a dialog offering the app settings screen.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

import app.model.ApiResponse;
import app.account.AppInfo;
import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.api.ApiCallback;

public class PermissionsCameraActivity extends AppCompatActivity {
    TextView toolbarTitle = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * onSuccess reads the permission name from the response data and looks up its request code, so
     * the answer can later be matched back by onRequestPermissionsResult.
     */
    private class CameraPermissionCallback implements ApiCallback {

        @Override
        public boolean onError(ApiResponse response) {
            return false;
        }

        @Override
        public boolean onSuccess(ApiResponse response) {
            String permission = response.getTypedData(String.class);
            ActivityCompat.requestPermissions(PermissionsCameraActivity.this, new String[] { permission },
                    AppInfo.permissionCodes.get(permission));
            return false;
        }
    }

    /**
     * Always asks for the camera permission, whichever view triggered it.
     */
    public synchronized void onContinueClick(View view) {
        WalletSdk.getInstance().requestPermission(this, new CameraPermissionCallback(),
                Manifest.permission.CAMERA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_camera_permission);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(false);

        // Set up front so leaving by back, the dialog or a rationale case reports a cancel; only
        // the granted path overrides it.
        setResult(RESULT_CANCELED);

        ImageView permissionTypeImage = (ImageView) findViewById(R.id.type);
        TextView permissionText = (TextView) findViewById(R.id.permissionText);
        TextView permissionHeader = (TextView) findViewById(R.id.permissionHeader);
        Button continueButton = (Button) findViewById(R.id.continueButton);

        // try to fetch the finish flag from activity extras.
        try {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            Boolean finish = extras.getBoolean("extra_finish", false);
        } catch (Exception ex) {
        }

        String permissionTxt = getResources().getString(R.string.permissions_camera);
        String permissionMsg = getResources().getString(R.string.permissions_header_camera);
        String appName = getResources().getString(R.string.app_name);
        String permissionWelcomeMsg = getResources().getString(R.string.permissions_welcome_header);
        // The welcome header's "{appName}" placeholder is replaced with the app name string.
        permissionWelcomeMsg = permissionWelcomeMsg.replace("{appName}", appName);
        String permissionWelcomText = getResources().getString(R.string.permissions_welcome_text);

        permissionText.setText(permissionTxt);
        permissionHeader.setText(permissionMsg);

        // The toolbar title may be absent from this layout, hence the null check before use.
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.app_name);
        }

        // The click is forwarded with the button itself as the view argument.
        continueButton.setOnClickListener((v) -> onContinueButtonClick(continueButton, v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void onContinueButtonClick(Button button, View view) {
        onContinueClick(button);
    }

    /**
     * Both choices finish with the result still RESULT_CANCELED; the positive one also opens this
     * app's details screen in settings, addressed by a "package:" URI and started in a new task.
     */
    private void onPermissionDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                finish();

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Skip permission request
                finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] p, int[] grantResults) {
        // Codes missing from the map give null, so the CAMERA check fails and the call is ignored;
        // an empty grantResults array, as from an interrupted request, is ignored too.
        String permission = AppInfo.permissionNames.get(requestCode);

        // App permission request process
        if (Manifest.permission.CAMERA.equals(permission)
                && grantResults.length > 0) {

            // False here means either the permission was granted or a denial that the system will
            // not prompt for again, so settings is the only way left to grant it.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    MessageDialog.showMessageWithButtons(
                            getSupportFragmentManager(),
                            R.string.permissions_camera,
                            R.string.camera_rights_required_scanning_message,
                            R.string.dlg_common_button_ok,
                            R.string.dlg_common_button_cancel,
                            (dialog, which) -> onPermissionDialogClick(dialog, which));

                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // A rationale-worthy denial means the user can be asked again later; the activity
                // just closes with RESULT_CANCELED.
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}

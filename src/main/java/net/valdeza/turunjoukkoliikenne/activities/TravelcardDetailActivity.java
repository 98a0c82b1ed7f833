/*
 * Edits or adds one travel card entry. onCreate reads the SELECTED_CARD_ID extra, binds the views
 * and fills the type spinner from the statistics prefix list. onStart then finds the card JSON in
 * the cached external id list, or reloads that list behind a progress dialog, and populateFields
 * copies the card's number and id-derived name into the form and locks its type. Save sends the
 * name, the number and the prefix at the spinner position to addExternalId. Delete asks for
 * confirmation and then calls removeExternalId. Both close the screen on success and pass failures
 * to ErrorHelper, while the scan button fills the number from the card reader's result.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.payment.account.ExternalIdManager;
import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.KeyboardUtils;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import androidx.activity.result.contract.ActivityResultContracts;

import config.FeatureFlags;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelcardDetailActivity extends AppCompatActivity {

    /**
     * Spinner positions index straight into the getPrefixes list, so the adapter built in
     * populateFields must keep that list's order.
     */
    private Spinner typeSpinner;
    private EditText nameEdit;
    private EditText numberEdit;
    private DialogFragment loadingDialog;

    private TextView invalidText;
    /**
     * onCreate treats null, "" and "ADD_CARD" as a new card and hides delete, while onStart skips
     * resolving only for null and "ADD_CARD".
     */
    private String selectedCardId = null;
    /**
     * Stays null until onStart or handleLoadResult resolves it; populateFields fills only the
     * spinner while it is null.
     */
    private JSONObject card;

    /**
     * Registered during field initialisation because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> cardReaderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCardNumberResult
    );


    /**
     * Rebuilds the spinner adapter on every call; it runs from onCreate before any card is known,
     * and again once onStart or handleLoadResult has resolved the card.
     */
    private void populateFields() {
        ArrayList<String> prefixList = WalletSdk.getInstance().getStatistics().getPrefixes();

        if (typeSpinner != null) {
            ArrayList<String> typeNames = new ArrayList<>();
            for (String prefix : prefixList) {
                typeNames.add(FormatUtils.getTravelCardName(prefix, this));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_layout_item, typeNames);
            typeSpinner.setAdapter(adapter);
        }

        // With one prefix or none there is nothing to choose, so the spinner is preselected,
        // disabled and removed from the layout.
        if (prefixList.size() <= 1 && typeSpinner != null) {
            typeSpinner.setSelection(0);
            typeSpinner.setEnabled(false);
            typeSpinner.setVisibility(View.GONE);
        }


        if (card == null)
            return;

        // The name shown is derived from the card id by extractType rather than read from a name
        // field.
        String id = card.optString("id", "");
        String name = WalletSdk.getInstance().getStatistics().extractType(id);

        String type = card.optString("type", "");
        String number = card.optString("number", "");

        // onCreate requested focus on the number field; an existing number drops that focus so the
        // field is not opened for editing.
        if (!number.isEmpty())
            numberEdit.clearFocus();

        numberEdit.setText(number);
        nameEdit.setText(name);

        // Selects the prefix equal to the card's type and disables the spinner so an existing card
        // keeps its type; if no prefix matches, the spinner stays enabled at its current position.
        for (int i=0; i<prefixList.size(); i++) {
            String prefix = prefixList.get(i);
            if (prefix.contentEquals(type)) {
                typeSpinner.setSelection(i);
                typeSpinner.setEnabled(false);
                break;
            }
        }
    }

    /**
     * These three result codes are the ones handleDeleteResult treats as blocking.
     */
    private boolean isBlockingError(ApiResponse response) {
        int resultCode = response.getResultCode();
        return resultCode == 5
                || resultCode == 30
                || resultCode == 8193;
    }

    /**
     * The reader's answer comes back through cardReaderLauncher to onCardNumberResult.
     */
    private void launchCardReader() {
        Intent intent = new Intent(this, FoliTravelCardReaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cardReaderLauncher.launch(intent);
    }

    /**
     * Callback of removeExternalId from deleteCard: success closes the screen, and a failure with
     * a null response only dismisses the progress dialog.
     */
    private void handleSaveResult(boolean success, ApiResponse response) {
        hideLoading();
        if (success)
            finish();
        else if (response != null)
            ErrorHelper.handleError(getSupportFragmentManager(), this, response);
    }

    /**
     * A cancelled scan or a missing "card_number" extra leaves the field's current text unchanged.
     */
    private void onCardNumberResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK &&
                result.getData() != null) {
            String cardNumber = result.getData().getStringExtra("card_number");
            if (cardNumber != null) {
                numberEdit.setText(cardNumber);
            }
        }
    }

    private void onScanClick(View clickedView) {
        launchCardReader();
    }

    /**
     * Callback of addExternalId from onSaveClick: a failure shows invalidText, which stays hidden
     * for the three codes isBlockingError accepts.
     */
    private void handleDeleteResult(boolean success, ApiResponse response) {
        hideLoading();
        if (success)
            finish();
        else {
            invalidText.setVisibility(View.VISIBLE);
            if (response != null) {

                // blocking errors hide the invalid text again
                if (isBlockingError(response)) {
                    invalidText.setVisibility(View.GONE);
                }
                ErrorHelper.handleError(getSupportFragmentManager(), this, response);
            }
        }
    }

    /**
     * The spinner position is mapped onto a freshly fetched prefix list. Example: prefixes of size
     * 2 and position 1 give the second prefix, while position -1 (nothing selected) or 2 return
     * without saving.
     */
    private void onSaveClick(View clickedView) {
        String name = nameEdit.getText().toString();
        String number = numberEdit.getText().toString();
        int selectedSpinnerItem = typeSpinner.getSelectedItemPosition();
        ArrayList<String> prefixList = WalletSdk.getInstance().getStatistics().getPrefixes();

        if (selectedSpinnerItem < 0) {
            return;
        }

        String type = prefixList.size() > selectedSpinnerItem ? prefixList.get(selectedSpinnerItem) : null;
        if (type == null)
            return;
        showLoading();
        WalletSdk.getInstance().getStatistics().addExternalId(name, number, type, this::handleDeleteResult);
    }

    /**
     * An id missing from the card becomes "" through the fallback and is still passed on to
     * confirmDelete.
     */
    private void onDeleteClick(View clickedView) {
        if (card== null)
            return;

        String id = card.optString("id", "");

        if (id!= null) {
            confirmDelete(id);
        }
    }

    /**
     * Done, Next or an Enter key-down hides the keyboard, clears focus and returns true to consume
     * the event; any other action returns false so default handling runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN)) {
            KeyboardUtils.hideKeyboard(this, numberEdit);
            numberEdit.clearFocus();
            return true;
        }

        return false;
    }

    /**
     * Callback of the reload started in onStart; findJsonById may still return null, in which case
     * populateFields only refreshes the spinner.
     */
    private void handleLoadResult(JSONArray array, ApiResponse response) {
        hideLoading();
        if (response != null) {
            ErrorHelper.handleError(getSupportFragmentManager(), this, response);
        }
        else {
            card = ExternalIdManager.findJsonById(selectedCardId, array);
            populateFields();
        }
    }

    /**
     * Only the positive button deletes; any other button just closes the dialog.
     */
    private void onDeleteConfirmed(String id, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteCard(id);
        }
    }


    private void confirmDelete(String id) {
        MessageDialog.showMessageWithListener(getSupportFragmentManager(), R.string.dialog_are_you_sure, 0, (dialog, which) -> onDeleteConfirmed(id, dialog, which));
    }

    /**
     * The null check keeps repeated calls from stacking several progress dialogs.
     */
    public void showLoading() {
        if (loadingDialog == null)
            loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
    }


    /**
     * Wrapping the base context applies the app's chosen locale before any resources are resolved.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Runs only after onDeleteConfirmed has seen the positive button.
     */
    void deleteCard(String id) {
        showLoading();
        WalletSdk.getInstance().getStatistics().removeExternalId(id, (success, response) -> {
            handleSaveResult(success, response);
        });
    }

    /**
     * The field is cleared so the next showLoading creates a new dialog.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travelcard_detail);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        Intent myIntent = this.getIntent();

        // this intent contains the id of the card
        selectedCardId = myIntent.getStringExtra("SELECTED_CARD_ID");

        typeSpinner = findViewById(R.id.travelcard_type_spinner);
        nameEdit = findViewById(R.id.travelcard_name_edit);
        numberEdit = findViewById(R.id.travelcard_number_edit);

        AppCompatButton saveButton = findViewById(R.id.button_save);
        AppCompatButton deleteButton = findViewById(R.id.button_delete);
        LinearLayout scanButton = findViewById(R.id.button_scan_tc);

        // The scan button appears only when the feature flag is on and the device has an NFC
        // adapter.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (FeatureFlags.getInstance().isEnabled("TRAVELCARD_NFC_READING") && nfcAdapter != null) {
            scanButton.setVisibility(View.VISIBLE);
        }
        else {
            scanButton.setVisibility(View.GONE);
        }

        invalidText = findViewById(R.id.travelcard_invalid);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.add_travel_card_title));

        // auto focus to the number text field
        numberEdit.requestFocus();

        // A new card has nothing to delete.
        if (selectedCardId == null || selectedCardId.length() == 0 ||
            selectedCardId.equals("ADD_CARD")) {
            deleteButton.setVisibility(View.GONE);
        }

        scanButton.setOnClickListener(this::onScanClick);
        saveButton.setOnClickListener(this::onSaveClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        // Both handlers are empty; the selection is only read when save is clicked.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // card is still null here, so this call sets up the spinner only.
        populateFields();
        numberEdit.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on every start, so an existing card is looked up again each time the screen returns to
     * the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean loading = false;
        if (selectedCardId != null && !selectedCardId.equals("ADD_CARD")) {
            JSONArray cards = WalletSdk.getInstance().getStatistics().getExternalIds();
            // An empty cached list is treated as not yet loaded and triggers a reload.
            if (cards.length() > 0) {
                card = ExternalIdManager.findJsonById(selectedCardId, cards);
                if (card != null) {
                    // now the selected card should be resolved
                    populateFields();
                }
                else {
                    // the selected id was not found from the list
                    loading = true;
                }
            }
            else {
                // the cards are not loaded
                loading = true;
            }

            if (loading) {
                showLoading();
                // load external ids again
                WalletSdk.getInstance().getStatistics().loadExternalIds((externalIds, response) -> {
                    handleLoadResult(externalIds, response);
                });
            }
        }
    }
}

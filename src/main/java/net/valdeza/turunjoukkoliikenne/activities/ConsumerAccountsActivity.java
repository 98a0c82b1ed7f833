/*
 * Shows the consumer's payment accounts for picking, deleting and adding, and returns the chosen
 * account to the caller in the SELECTED_ACCOUNT extra. onCreate reads the caller's allowed types,
 * price map, bonus price and DONT_CHANGE_DEFAULT flag, then narrows the allowed types to those the
 * merchant also allows. onStart builds the AccountListAdapter from the session's consumers, and
 * onResume and the API callbacks refresh it. IQ_BONUS accounts are kept or added by filterAccounts
 * only while hasBonusAccount holds. Picking either returns the account at once or first moves it
 * up as the default; deleting moves it down and then re-queries the consumer.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.selection.AccountListAdapter;
import app.security.AnalyticsLogger;
import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.PaymentMethod;
import app.model.UserProfile;
import app.api.NetworkStatus;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;
import app.util.ToastMessage;

import app.api.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

public class ConsumerAccountsActivity extends AppCompatActivity implements ApiCallback {

    /**
     * Read from the DONT_CHANGE_DEFAULT extra. When true, a tap returns the account without making
     * it the default.
     */
    private boolean dontChangeDefault =false;

    public ConsumerAccountsActivity() {
        // registerForActivityResult has to run before the activity starts, so it is called from
        // the constructor. Results go to onAddAccountResult.
        addAccountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onAddAccountResult(result));
    }

    private AccountListAdapter accountsAdapter;
    private DialogFragment progressDialog;
    private TextView titleView;

    private CharSequence deleteTitle;
    private CharSequence listTitle;

    private Button addButton;

    private ImageView deleteIcon;

    /**
     * Whether IQ_BONUS accounts may appear. It needs IQ_BONUS in the caller's types and a
     * qualifying bonus account, and onCreate and onStart clear it when none qualifies.
     */
    private boolean hasBonusAccount = false;
    /**
     * Minimum balance a bonus account must have, read from BONUSPRICE. It is -1 when the extra is
     * absent, so then any balance of -1 or more passes.
     */
    private double bonusPrice = -1;

    /**
     * Returns the first IQ_BONUS account, or null. It is null too when the list holds no other
     * account, or on any exception.
     */
    private PaymentAccount findBonusAccount(double bonusPrice) {
        try {
            PaymentAccount bonusAccount = null;

            ArrayList<PaymentAccount> accounts = WalletSdk.getInstance().getConsumerSession().getConsumers();
            // A single-account list never yields a bonus account, even when that one account is
            // IQ_BONUS.
            boolean morethanone = accounts != null && accounts.size() > 1;

            if (accounts != null) {
                for (PaymentAccount a : accounts) {
                    if (a != null) {
                        if ("IQ_BONUS".equals(a.getType())) {
                            bonusAccount = a;
                            break;
                        }
                    }
                }
            }


            // Example: with bonusPrice 2.5, a balance of 2.0 fails the >= test and gives null,
            // while a balance of 2.5 or more returns the account.
            if (bonusAccount == null || !morethanone || !(bonusAccount.getBalance() >= bonusPrice)) {
                return null;
            }
            return bonusAccount;
        } catch (Exception e) {
            Log.e("AccountsActivity", "Exception on getBonusAccount!", e);
        }

        return null;

    }


    /**
     * Account types offered to AddConsumerAccountActivity and to the adapter. This is the caller's
     * list narrowed to merchant types, or else the merchant's own list.
     */
    private String[] allowedAccounts = null;
    /**
     * The account returned on back press. When it is null, back falls back to the session default.
     */
    private PaymentAccount selectedAccount = null;

    /**
     * Deserialized from PAYMENT_METHODS_WITH_PRICES and handed to the adapter as is. It is null
     * when the extra is absent.
     */
    private HashMap<String, Number> paymentMethodsWithPrices = null;

    /**
     * Works on a new list, so the list passed in is not modified. Example: [A, B(IQ_BONUS)] gives
     * [A] when hasBonusAccount is false. When it is true and no IQ_BONUS entry is present,
     * findBonusAccount's result, if any, is appended.
     */
    private ArrayList<PaymentAccount> filterAccounts(ArrayList<PaymentAccount> list) {
        ArrayList<PaymentAccount> newlist = new ArrayList<>(list);
        ArrayList<PaymentAccount> toRemove = new ArrayList<>();

        if (hasBonusAccount) {
            boolean containsBonus = false;
            for (PaymentAccount p : newlist)
                if (p.getType().equals("IQ_BONUS")) {
                    containsBonus = true;
                    break;
                }
            if (!containsBonus) {
                PaymentAccount bonus = findBonusAccount(bonusPrice);
                if (bonus != null) newlist.add(bonus);
            }
            return newlist;
        } else {
            for (PaymentAccount p : newlist) {
                if (p.getType().equals("IQ_BONUS")) {
                    toRemove.add(p);
                }
            }

            newlist.removeAll(toRemove);
            return newlist;

        }
    }

    public AccountListAdapter.AccountActionListener createAccountListener() {
        return new AccountListAdapter.AccountActionListener() {

            private boolean handleSelectResponse(PaymentAccount account, ApiResponse response) {
                // Status code 0 is treated as an error; any other code counts as success and
                // returns the account to the caller.
                if (response.getStatusCode() == 0) {
                    dismissProgress();
                    return onError(response);
                } else {
                    try {
                        returnSelectedAccount(account);
                    } catch (Exception e) {
                        Log.e("AccountsActivity", "Exception", e);
                    }
                    dismissProgress();
                    return true;
                }
            }

            @Override
            public void onItemClick(PaymentAccount account, View view) {
                // Taps are ignored on accounts the adapter disallows, and while delete mode
                // (selectable) is on.
                if (accountsAdapter.isAllowed(account) && !accountsAdapter.isSelectable()) {
                    if(dontChangeDefault){
                        Intent intent = new Intent();
                        selectedAccount = account;
                        intent.putExtra("SELECTED_ACCOUNT", account);
                        setResult(RESULT_OK, intent);
                        finish();
                    }else {
                        showProgress();
                        // Makes the account the default first; handleSelectResponse returns it
                        // once the server replies.
                        WalletSdk.getInstance().moveAccountUp(response -> {
                            return handleSelectResponse(account, response);
                        }, account, "force_skip_cache");
                    }
                } else {
                    return;
                }

            }

            @Override
            public void onDeleteClick(PaymentAccount account, View view) {
                showProgress();
                removeAccount(account);
            }

        };
    }


    private void removeAccount(PaymentAccount account) {
        // Clears selectedAccount when the selected account is removed, so back falls back to the
        // session default.
        if (account == selectedAccount || selectedAccount == null) selectedAccount = null;

        showProgress();
        // showProgress does nothing while a dialog is already up, so the earlier calls in
        // onDeleteClick or confirmRemove still show only one dialog. onRemoveResponse gets the
        // reply.
        WalletSdk.getInstance().moveAccountDown(this::onRemoveResponse, account, null);
    }

    private boolean onAccountsUpdated(ApiResponse response) {
        // Only status 1 refreshes the list. Any other code returns false and leaves the list as it
        // is.
        if (response.getStatusCode() == 1) {

            final JSONObject json = response.getJson();
            WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);

            ArrayList<PaymentAccount> filteredList = WalletSdk.getInstance().getConsumerSession().getConsumers();
            filteredList = filterAccounts(filteredList);
            accountsAdapter.updateItems(filteredList);
            PaymentAccount defaultAccount = WalletSdk.getInstance().getConsumerAccount();
            accountsAdapter.setSelectedAccount(defaultAccount);


            // Once no visible account is left, delete mode ends: the icon goes back to the bin,
            // and the add button and list title are restored.
            if (filteredList != null && filteredList.size() == 0) {
                accountsAdapter.setSelectable(false);
                accountsAdapter.notifyDataSetChanged();
                final Drawable delIcon = ContextCompat.getDrawable(this, R.drawable.ic_delete);
                deleteIcon.setImageDrawable(delIcon);
                deleteIcon.setTag(R.drawable.ic_delete);
                addButton.setVisibility(View.VISIBLE);
                titleView.setText(listTitle);
            }
            return true;
        } else {
            return false;
        }
    }


    private boolean onRemoveResponse(ApiResponse response) {
        if (response.getStatusCode() == 1) {
            dismissProgress();
            // Progress is dismissed before this query, so the refresh runs without a dialog. Its
            // reply goes to onAccountsUpdated.
            WalletSdk.getInstance().getConsumerSession().queryConsumer(
                    currentResponse -> {
                        return onAccountsUpdated(currentResponse);
                    },
                    "force_skip_cache",
                    AnalyticsLogger.buildReference("user_update", "delete payment account"), Boolean.FALSE);

            return true;
        } else if (response.getStatusCode() == 0) {
            dismissProgress();
            onError(response);
        }
        // Codes other than 0 and 1 fall through to false without dismissing progress.
        return false;
    }


    private void returnSelectedAccount(PaymentAccount account) {
        Intent intent = new Intent();
        intent.putExtra("SELECTED_ACCOUNT", account);
        setResult(RESULT_OK, intent);
        finish();
    }


    public void showProgress() {
        // Guarded so repeated calls create only one dialog. dismissProgress resets the field.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }


    @Override
    public boolean onError(ApiResponse response) {
        return ErrorHelper.handleError(getSupportFragmentManager(), this, response);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public boolean onSuccess(ApiResponse response) {
        dismissProgress();
        if (response.isAccepted()) {
            // Takes the accounts from the typed UserProfile rather than from the session list,
            // then filters them the same way as the other paths.
            final UserProfile userProfile = response.getTypedData(UserProfile.class);
            final JSONObject json = response.getJson();
            WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);

            // FILTERING LOGIC GOES HERE
            ArrayList<PaymentAccount> filteredList = null;
            filteredList = userProfile.getAccounts();
            filteredList = filterAccounts(filteredList);

            accountsAdapter.updateItems(filteredList);
            PaymentAccount defaultAccount = WalletSdk.getInstance().getConsumerAccount();
            accountsAdapter.setSelectedAccount(defaultAccount);
            return true;
        } else {
            return onError(response);
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Reset every time, so the next showProgress creates a fresh dialog.
        progressDialog = null;
    }

    private final ActivityResultLauncher<Intent> addAccountLauncher;

    public void onAddClick(View view) {
        // Set before launching. onAddButtonClick uses it to drop repeated taps until
        // onAddAccountResult clears it.
        addInProgress = true;
        Intent intent = new Intent(this, AddConsumerAccountActivity.class);
        intent.putExtra("ALLOWED_ACCOUNTS", allowedAccounts);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addAccountLauncher.launch(intent);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Falls back to the session default account when nothing was selected or the selection was
        // removed.
        intent.putExtra("SELECTED_ACCOUNT",
                selectedAccount == null ? WalletSdk.getInstance().getConsumerAccount() : selectedAccount);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The position comes from AdapterContextMenuInfo. Removal only follows a positive
            // answer, checked in confirmRemove.
            final PaymentAccount a = accountsAdapter.getItem(info.position);
            MessageDialog.showMessageWithOkListener(getSupportFragmentManager(),
                    R.string.pay_accounts_list_dlg_remowe_message,
                    (dialog, which) -> confirmRemove(a, dialog, which));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void confirmRemove(PaymentAccount account, DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            showProgress();
            removeAccount(account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast of the serialized extra; it gives null when the extra is absent.
        paymentMethodsWithPrices = (HashMap<String, Number>) getIntent().getSerializableExtra("PAYMENT_METHODS_WITH_PRICES");
        dontChangeDefault = getIntent().getBooleanExtra("DONT_CHANGE_DEFAULT",false);
        String[] extraAccounts = getIntent().getStringArrayExtra("ALLOWED_ACCOUNTS");
        // Stays empty when there is no merchant, so every caller type is then filtered out and no
        // types are allowed.
        String[] allowed = new String[0];

        PaymentMethod merchant = WalletSdk.getInstance().getMerchant();

        if (merchant != null) {
            allowed = merchant.getAllowedTypes();
        }


        // Intersects the caller's types with the merchant's, keeping the caller's order. Example:
        // caller [IQ_BONUS, X] with merchant [X] gives [X], and hasBonusAccount is still true,
        // because IQ_BONUS is flagged before the intersection check.
        if (extraAccounts != null) {
            allowedAccounts = extraAccounts;
            hasBonusAccount = false;

            bonusPrice = getIntent().getDoubleExtra("BONUSPRICE", -1);
            ArrayList<String> filteredTypes = new ArrayList<>(); //Filtered bonus accounts
            for (String extra : extraAccounts) {
                if (extra.equals("IQ_BONUS")) {
                    hasBonusAccount = true;
                }
                if (allowed != null) {
                    for (String account : allowed) {
                        if (extra.equals(account)) {
                            filteredTypes.add(extra);
                            break;
                        }

                    }
                }
            }
            allowedAccounts = filteredTypes.toArray(new String[0]);
        } else {
            allowedAccounts = allowed;
        }

        // Drops bonus support at once if no account qualifies at this point.
        if (hasBonusAccount && findBonusAccount(bonusPrice) == null) {
            hasBonusAccount = false;
        }

        setContentView(R.layout.activity_consumer_accounts);
        titleView = (TextView) findViewById(R.id.payment_method_title);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        deleteTitle = getResources().getString(R.string.delete_payment_account_title);
        listTitle = getResources().getString(R.string.pay_accounts_list_title);

        addButton = (Button) findViewById(R.id.btnAdd);
        addButton.setOnClickListener(view -> onAddButtonClick(view));

        this.deleteIcon = (ImageView) findViewById(R.id.accounts_delete_icon);

        final Drawable doneIcon = ContextCompat.getDrawable(this, R.drawable.ic_done);
        final Drawable delIcon = ContextCompat.getDrawable(this, R.drawable.ic_delete);
        this.deleteIcon.setImageDrawable(delIcon);
        this.deleteIcon.setTag(R.drawable.ic_delete);
        if (deleteIcon != null) {
            // The icon toggles delete mode. Both drawables are captured so onDeleteIconClick can
            // compare and swap them.
            deleteIcon.setOnClickListener(v -> onDeleteIconClick(delIcon, doneIcon, v));
        }
    }

    private boolean addInProgress = false;

    private void onAddAccountResult(ActivityResult result) {
        addInProgress = false;

        // A successful add closes this screen too, with RESULT_OK but no SELECTED_ACCOUNT extra.
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    private void onAddButtonClick(View view) {
        // Ignore (possible) duplicate onclick event -> results two intents from ALR.
        if (!addInProgress) {
            onAddClick(view);
        }
    }

    private void onDeleteIconClick(Drawable bucket, Drawable doneDrawable, View v) {
        // Flips the adapter's delete mode. The drawable check below decides which way the header
        // changes.
        accountsAdapter.setSelectable(!accountsAdapter.isSelectable());
        accountsAdapter.notifyDataSetChanged();
        // While the bin icon from onCreate is showing, switch to delete mode: done icon, delete
        // title, and the add button hidden.
        if (deleteIcon.getDrawable().equals(bucket)) {
            deleteIcon.setImageDrawable(doneDrawable);
            deleteIcon.setTag(R.drawable.ic_done);
            titleView.setText(deleteTitle);

            addButton.setVisibility(View.GONE);
        } else {
            deleteIcon.setImageDrawable(bucket);
            deleteIcon.setTag(R.drawable.ic_delete);
            addButton.setVisibility(View.VISIBLE);
            titleView.setText(listTitle);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.consumer_accounts, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Disabled accounts get the extra sign_account menu items.
        if (!accountsAdapter.getItem(info.position).isEnabled()) {
            getMenuInflater().inflate(R.menu.sign_account, menu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When offline, the screen shows a toast and finishes. The refresh below still runs within
        // this call.
        if (!NetworkStatus.isOnline(this)) {
            ToastMessage.getInstance().toast(this, getString(R.string.no_network_message), -1, 0);
            finish();
        }
        ArrayList<PaymentAccount> list = WalletSdk.getInstance().getConsumerSession().getConsumers();

        if (accountsAdapter != null) {
            if (list != null) {
                list = filterAccounts(list);
                accountsAdapter.updateItems(list);
                PaymentAccount defaultAccount = WalletSdk.getInstance().getConsumerAccount();
                accountsAdapter.setSelectedAccount(defaultAccount);
            }
            accountsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        ArrayList<PaymentAccount> list = WalletSdk.getInstance().getConsumerSession().getConsumers();

        // Without a consumer list in the session, no adapter is built.
        if (list == null) {
            return;
        }

        PaymentAccount s = WalletSdk.getInstance().getConsumerAccount();

        // When bonus accounts are allowed, the qualifying bonus account is preselected, falling
        // back to the session default.
        if (hasBonusAccount) {
            s = findBonusAccount(bonusPrice);
            if (s == null) {
                hasBonusAccount = false;
                s = WalletSdk.getInstance().getConsumerAccount();
            }
        }


        selectedAccount = s;

        try {
            int bonusAccounts = 0;

            for (PaymentAccount a : list) {
                if (a.getType().equals("IQ_BONUS")) {
                    bonusAccounts++;
                }
            }


            try {
                // Nothing to choose from: an empty list, or a single IQ_BONUS account, goes
                // straight to adding an account and closes this screen.
                if (list.size() == 0 || (list.size() == 1 && bonusAccounts == 1)) {
                    onAddClick(null);
                    finish();
                }
            } catch (Exception ex) {
                new StringBuilder().append("").append(ex.getMessage());
                this.finish();
            }

            list = filterAccounts(list);
            // Built again on every start, replacing any earlier adapter.
            accountsAdapter = new AccountListAdapter(this, list, allowedAccounts, s, hasBonusAccount, paymentMethodsWithPrices, createAccountListener());
        } catch (Exception e) {
            Log.e("AccountsActivity", "Exception in filtering the list!", e);
        }


        try {
            if (accountsAdapter != null) {
                RecyclerView view = (RecyclerView) findViewById(R.id.list);

                if (view != null) {
                    view.setLayoutManager(new LinearLayoutManager(this));
                }
                view.setAdapter(accountsAdapter);
                accountsAdapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            Log.e("AccountsActivity", "Exception when settings the adapter!", e);
        }
    }
}

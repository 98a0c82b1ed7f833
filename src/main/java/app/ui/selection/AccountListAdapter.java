package app.ui.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.WalletSdk;
import app.model.PaymentAccount;
import app.util.FormatUtils;
import app.util.PaymentDisplayHelper;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Lists payment accounts for viewing or picking. Primary accounts never appear. When selectable is
 * false, accounts that isAllowed refuses are shown disabled. When it is true, every row is enabled
 * and shows its delete button.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

    private final Context context;
    private ArrayList<PaymentAccount> items = null;
    private final AccountActionListener listener;

    private String[] allowedTypes = null;
    private PaymentAccount selectedAccount = null;
    private boolean selectable = false;
    private boolean iqBonusAllowed = false;
    private HashMap<String, Number> priceMap = null;

    private int disabledTextColor;
    private int disabledBackgroundColor;
    private int enabledTextColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int transparentColor;
    private int enabledBackgroundColor;

    public AccountListAdapter(Context context, ArrayList<PaymentAccount> items, String[] allowedTypes, PaymentAccount selected, boolean iqBonusAllowed, HashMap<String, Number> priceMap, AccountActionListener listener) {
        // With no explicit selection, the session's consumer account gets the default indicator.
        if (selected == null) {
            selected = WalletSdk.getInstance().getConsumerAccount();
        }
        this.listener = listener;
        // This must be assigned before filterItems runs, because filterItems reads allowedTypes to
        // decide whether IQ_BONUS rows are dropped.
        this.allowedTypes = allowedTypes;
        this.items = filterItems(items);
        this.context = context;
        selectedAccount = selected;
        this.iqBonusAllowed = iqBonusAllowed;
        this.priceMap = priceMap;

        // Colors used when binding the items
        this.disabledTextColor = ContextCompat.getColor(context, R.color.list_account_disabled_color);
        this.disabledBackgroundColor = ContextCompat.getColor(context, R.color.list_account_disabled_background_color);
        this.enabledTextColor = ContextCompat.getColor(context, R.color.list_account_enabled_color);
        this.primaryTextColor = ContextCompat.getColor(context, R.color.primaryTextColor);
        this.secondaryTextColor = ContextCompat.getColor(context, R.color.secondaryTextColor);
        this.transparentColor = ContextCompat.getColor(context, R.color.transparent);
        this.enabledBackgroundColor = ContextCompat.getColor(context, R.color.list_account_enabled_background_color);
    }

    /**
     * Filter out IQ_BONUS accounts if allowedTypes is null, and all primary accounts.
     * @param newItems the new data.
     * @return the filtered list
     */
    private ArrayList<PaymentAccount> filterItems(ArrayList<PaymentAccount> newItems) {
        // IQ_BONUS rows are dropped only when there is no type list. With a list they stay, and
        // isAllowed decides whether they look disabled. newItems must not be null.
        boolean allowIqBonus = allowedTypes == null;
        ArrayList<PaymentAccount> filtered = new ArrayList<>(newItems.size());
        for (PaymentAccount item : newItems) {
            boolean allowItem = true;
            if ("IQ_BONUS".equals(item.getType()) && allowIqBonus) allowItem = false;
            if (item.isPrimary()) allowItem = false;
            if (allowItem) filtered.add(item);
        }
        return filtered;
    }

    /**
     * Update the data in the recycler view adapter
     *
     * @param newItems the new data.
     */
    public void updateItems(ArrayList<PaymentAccount> newItems) {
        // All rows are rebound, since filtering can change positions and the item count.
        this.items = filterItems(newItems);
        notifyDataSetChanged();
    }


    /**
     * should the adapter display the accounts as selectable?
     * @return true if the account adapter is in select mode, false if its in view mode
     */
    public boolean isSelectable() {
        return this.selectable;
    }

    /**
     * Get a data item from the adapter by index
     *
     * @param position the index
     * @return the data item used to display the card at that position.
     */
    public PaymentAccount getItem(int position) {
        return this.items.get(position);
    }

    /**
     * check if the account is allowed as a payment method.
     *
     * @param account an account
     * @return true, if the account is allowed as a payment method
     */
    public boolean isAllowed(PaymentAccount account) {
        if (account == null) return false;
        // With no type list, only IQ_BONUS is refused and iqBonusAllowed is ignored.
        if (allowedTypes == null) return "IQ_BONUS".equals(account.getType()) ? false : true;
        // With a type list, IQ_BONUS also needs iqBonusAllowed, even when it is listed.
        if (account.getType().equals("IQ_BONUS") && !iqBonusAllowed) return false;
        if (account.isPrimary()) return false;
        // Types match exactly and case-sensitively. An empty list refuses every account.
        for (String allowed : allowedTypes) {
            if (account.getType().equals(allowed)) return true;
        }
        return false;
    }

    /**
     * Filling / binding the views on the cards of the RecyclerView
     *
     * @param holder the cards view holder object
     * @param position its position in the RecyclerView list
     */
    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        PaymentAccount account = this.items.get(position);
        holder.account = account;
        if (account != null) {
            holder.nameText.setText( FormatUtils.localizeText(context, account.getType()) );
            holder.nameText.setTextColor(this.primaryTextColor);

            String detail = FormatUtils.getAccountDetail(context, account);

            // An empty detail hides the description with GONE, so the row takes no space for it.
            if (holder.descriptionText != null && detail.length() > 0) {
                holder.descriptionText.setText(detail);
                holder.descriptionText.setTextColor(this.secondaryTextColor);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionText.setText("");
                holder.descriptionText.setVisibility(View.GONE);
            }
        }

        // The indicator marks only the row equal to selectedAccount. The blocks below may hide it
        // again.
        if (this.selectedAccount != null && this.selectedAccount.equals(account)) {
            holder.defaultIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.defaultIndicator.setVisibility(View.INVISIBLE);
        }
        if (!account.isEnabled()) {
            holder.unsignedNotice.setVisibility(View.VISIBLE);
        } else {
            holder.unsignedNotice.setVisibility(View.GONE);
        }


        // When not selectable, disallowed rows are disabled, dimmed and lose the indicator. When
        // selectable, every row is reset to enabled colours and the indicator is removed.
        if (!this.selectable) {
            if (!isAllowed(account)) {
                holder.rootView.setEnabled(false);
                holder.defaultIndicator.setVisibility(View.INVISIBLE);
                holder.nameText.setTextColor(this.disabledTextColor);
                holder.rootView.setBackgroundColor(this.disabledBackgroundColor);
                holder.paymentIcon.setAlpha(0.5f);
            } else {
                holder.rootView.setEnabled(true);
                holder.paymentIcon.setAlpha(1.0f);
            }
        } else {
            holder.rootView.setEnabled(true);
            holder.defaultIndicator.setVisibility(View.GONE);
            holder.nameText.setTextColor(this.enabledTextColor);
            holder.rootView.setBackgroundColor(this.enabledBackgroundColor);
            holder.paymentIcon.setAlpha(1.0f);
            holder.descriptionText.setTextColor(this.enabledTextColor);
        }

        // Hidden first so a recycled row does not keep an earlier price. A price of 2.5 shows as
        // "<price label> : 2.50", with the decimal separator of the app locale.
        holder.priceText.setVisibility(View.GONE);
        if (this.priceMap != null) {
            Number price = this.priceMap.get(account.getType());
            if (price != null) {
                String formatted = String.format(FormatUtils.getLocale(this.context), "%.2f", price.doubleValue());
                String priceString = this.context.getString(R.string.price) + " : " + formatted;

                holder.priceText.setText(priceString);
                holder.priceText.setVisibility(View.VISIBLE);
            }
        }

        holder.paymentIcon.setImageResource(PaymentDisplayHelper.getInstance().getPaymentLogo(account.getType()));

        // This runs after the mode block, so when not selectable the transparent background
        // replaces the disabled background set above.
        if (this.selectable) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.rootView.setBackgroundColor(this.transparentColor);
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * On requesting a new card for the recycler view, inflate the layout.
     *
     * @param parent the view group, where the recycler view has been placed in the layout.
     * @param viewType the layout resource to inflate.
     * @return the view holder for the new card
     */
    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id from getItemViewType. The row fills the parent's
        // width and wraps its height.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layout);
        return new AccountViewHolder(itemView);
    }

    /**
     * Returns the number of items in the recycler view
     */
    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }


    /**
     * The layout resource is used as the view type.
     */
    @Override
    public int getItemViewType(int position) {
        // There is a single row type, and its id is the layout that onCreateViewHolder inflates.
        return R.layout.list_item_consumer_account;
    }

    /**
     * This does not refresh the list. The caller must notify the adapter for the change to show.
     */
    public void setSelectedAccount(PaymentAccount account) {
        this.selectedAccount = account;
    }

    /**
     * This does not refresh the list. The caller must notify the adapter for the change to show.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /*
     * This listener is for page owner to implement the onClick of the card
     * */
    public interface AccountActionListener {
        void onItemClick(PaymentAccount account, View view);

        void onDeleteClick(PaymentAccount account, View view);
    }

    /**
     * The class that keeps the info of a view in the layout and expose the view's event listeners
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {
        View rootView = null;
        TextView nameText = null;
        View defaultIndicator = null;
        View unsignedNotice = null;
        ImageView paymentIcon = null;
        TextView descriptionText = null;
        TextView priceText = null;
        Button deleteButton = null;
        /**
         * Set on every bind, so clicks report the account the recycled row shows now.
         */
        PaymentAccount account = null;

        public AccountViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.nameText = itemView.findViewById(R.id.txtName);
            this.defaultIndicator = itemView.findViewById(R.id.defaultIndicator);
            this.unsignedNotice = itemView.findViewById(R.id.txtNoSigned);
            this.paymentIcon = itemView.findViewById(R.id.paymentMethodIcon);
            this.priceText = itemView.findViewById(R.id.priceText);
            this.descriptionText = itemView.findViewById(R.id.description);
            this.deleteButton = itemView.findViewById(R.id.deleteButton);

            // Listeners are set once per holder and read account at click time.
            itemView.setOnClickListener(v -> onItemClick(v));
            deleteButton.setOnClickListener(v -> onDeleteClick(v));
        }

        private void onItemClick(View v) {
            // Clicks are ignored when no listener was given.
            if (listener != null) {
                listener.onItemClick(account, rootView);
            }
        }

        private void onDeleteClick(View v) {
            if (listener != null) {
                listener.onDeleteClick(account, rootView);
            }
        }
    }
}

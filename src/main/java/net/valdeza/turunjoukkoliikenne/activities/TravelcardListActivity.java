/*
 * Shows the user's saved travel cards, one RecyclerView row per card followed by a trailing "add"
 * row, each card row nesting a second RecyclerView of its product lines (time ranges or stored
 * value). onCreate fetches the consumer session and onResume calls loadCards; loadCards opens the
 * progress dialog and onCardsLoaded hides it, reports any error and hands the array to
 * cardAdapter. The use button re-adds a card through addExternalId and reloads. Edit and add open
 * TravelcardDetailActivity with the card id or "ADD_CARD". loadingDialog is shared by every path,
 * so at most one dialog is held.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.WalletSdk;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.security.TimeProvider;
import app.util.CurrencySymbols;
import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import app.api.ApiCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelcardListActivity extends AppCompatActivity {


    /**
     * Renders one card's "product" array; CardListAdapter sets lines directly and notifies before
     * display.
     */
    public class TravelLineAdapter extends RecyclerView.Adapter<TravelcardListActivity.TravelLineAdapter.TravelLineViewHolder> {
        private JSONArray lines = null;

        public class TravelLineViewHolder extends RecyclerView.ViewHolder {
            final TextView timeText;
            final TextView valueText;
            final TableRow timeRow;
            final TableRow valueRow;
            final TextView descriptionText;

            TravelLineViewHolder(View view) {
                super(view);
                TextView timeLabel = view.findViewById(R.id.card_time_label);
                timeText = view.findViewById(R.id.card_time_text);
                TextView valueLabel = view.findViewById(R.id.card_value_label);
                valueText = view.findViewById(R.id.card_value_text);
                timeRow = view.findViewById(R.id.card_time_row);
                valueRow = view.findViewById(R.id.card_value_row);
                TextView selectedText = view.findViewById(R.id.selected_text);

                View separator = view.findViewById(R.id.separator);
                descriptionText = view.findViewById(R.id.card_description);
            }
        }

        /**
         * Returns "" when the product is null, has no value, or fails to parse, and "" hides the
         * value row. Example: value "12.345" rounds HALF_UP to 12.35. It is formatted with two
         * decimals in the locale from FormatUtils.getLocale, followed by a space and the
         * CurrencySymbols symbol for the currency.
         */
        private String formatPrice(JSONObject product) {
            if (product == null)
                return "";

            String value = product.optString("value", "");
            String currency = product.optString("currency", "");
            if (value.length() == 0) {
                return "";
            }
            try {
                double price = Double.parseDouble(value);
                CurrencySymbols currencyNames = new CurrencySymbols();

                BigDecimal bd = BigDecimal.valueOf(price);
                bd = bd.setScale(2, RoundingMode.HALF_UP);
                price = bd.doubleValue();
                return String.format(FormatUtils.getLocale(TravelcardListActivity.this), "%.2f", price) + " " + currencyNames.getSymbol(currency);
            } catch (Exception ex) {
                Log.e("TravelcardListActivity", "error in price", ex);
                return "";
            }
        }

        /**
         * Builds "from - to", where either side may be absent; a null range returns early and
         * leaves the TextView text untouched.
         */
        private void bindTimeRange(JSONObject timeRange, TextView v) {
            if (timeRange == null)
                return;
            String rangeText = "";
            String from = timeRange.optString("from", "");
            String to = timeRange.optString("to", "");

            if (from != null && from.length() > 0) {
                long dateLong = TimeProvider.getInstance().parseTime(from);
                rangeText = FormatUtils.formatDate(TravelcardListActivity.this, dateLong);
            }
            if (to != null && to.length() > 0) {
                if (rangeText.length() > 0) {
                    rangeText += " - ";
                }
                long dateLong = TimeProvider.getInstance().parseTime(to);

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dateLong);
                // Example: an end time of 03:00 is shifted back 12 hours and formatted as 15:00 of
                // the previous day.
                if (c.get(Calendar.HOUR_OF_DAY) < 12) {
                    // end times before noon are shown 12 hours earlier
                    dateLong -= 12 * 60 * 60 * 1000;
                }
                rangeText += FormatUtils.formatDate(TravelcardListActivity.this, dateLong);
            }
            v.setText(rangeText);
        }
        @NonNull
        @Override
        public TravelcardListActivity.TravelLineAdapter.TravelLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View cardView = inflater.inflate(R.layout.list_item_travelcard_line, parent, false);
            return new TravelcardListActivity.TravelLineAdapter.TravelLineViewHolder(cardView);
        }

        /**
         * All three rows start hidden because holders are recycled; only type "time" or "value"
         * reveals its row, and the description is shown on its own whatever the type.
         */
        @Override
        public void onBindViewHolder(@NonNull TravelLineViewHolder holder, int position) {
            holder.timeRow.setVisibility(View.GONE);
            holder.valueRow.setVisibility(View.GONE);
            holder.descriptionText.setVisibility(View.GONE);
            if (lines != null) {
                JSONObject product = lines.optJSONObject(position);
                if (product != null) {
                    String type = product.optString("type", "");
                    if (type != null) {
                        if (type.equals("time")) {
                            bindTimeRange(product.optJSONObject("time"), holder.timeText);
                            holder.timeRow.setVisibility(View.VISIBLE);
                        } else if (type.equals("value")) {
                            String text = formatPrice(product);
                            holder.valueText.setText(text);
                            // An empty result from formatPrice (no value, or one that failed to
                            // parse) keeps the value row hidden.
                            if (text.isEmpty()) {
                                holder.valueRow.setVisibility(View.GONE);
                            }
                            else {
                                holder.valueRow.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    String description = product.optString("description", "");
                    if (description != null && description.length() > 0) {
                        holder.descriptionText.setVisibility(View.VISIBLE);
                        holder.descriptionText.setText(description);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // A card without a "product" array shows no lines.
            return lines != null ? lines.length() : 0;
        }
    }

    /**
     * Static, so it holds only the id and takes its context from the clicked view.
     */
    private static class OpenCardDetailListener implements View.OnClickListener {
        private final String cardId;

        OpenCardDetailListener(String s) {
            cardId = s;
        }

        @Override
        public void onClick(View v) {
            Context ctx = v.getContext();
            Intent intent = new Intent(ctx, TravelcardDetailActivity.class);
            intent.putExtra("SELECTED_CARD_ID", cardId);
            ctx.startActivity(intent);
        }
    }

    public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {
        private JSONArray cards = null;

        /**
         * The shop link leaves this screen through openMainActivity, which clears the task.
         */
        private void onAddCardClick(View clickedView) {
            openMainActivity();
        }

        public class CardViewHolder extends RecyclerView.ViewHolder {
            final TextView numberText;
            final TextView nameLabel;
            final Button addButton;
            final Button shopLinkButton;
            final View editButton;
            final TextView descriptionText;
            final View separator;
            final TextView selectedText;
            final TextView useButton;
            final TableLayout cardDataTable;
            /**
             * Set to the bound card JSON, or null for the trailing add row.
             */
            public JSONObject boundCard;
            final RecyclerView linesList;

            public CardViewHolder(View view) {
                super(view);
                cardDataTable = view.findViewById(R.id.card_data_table);
                numberText = view.findViewById(R.id.card_number);
                TextView typeText = view.findViewById(R.id.card_type);
                descriptionText = view.findViewById(R.id.card_description);
                nameLabel = view.findViewById(R.id.card_name_label);
                TextView timeLabel = view.findViewById(R.id.card_time_label);
                TextView timeText = view.findViewById(R.id.card_time_text);
                TextView valueLabel = view.findViewById(R.id.card_value_label);
                TextView valueText = view.findViewById(R.id.card_value_text);
                addButton = view.findViewById(R.id.add_new_card);
                shopLinkButton = view.findViewById(R.id.shop_link_button);
                TableRow cardTimeRow = view.findViewById(R.id.card_time_row);
                TableRow cardValueRow = view.findViewById(R.id.card_value_row);
                selectedText = view.findViewById(R.id.selected_text);
                useButton = view.findViewById(R.id.use_button);
                editButton = view.findViewById(R.id.edit_details);
                separator = view.findViewById(R.id.separator);
                linesList = view.findViewById(R.id.card_lines);
            }
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View cardView = inflater.inflate(R.layout.list_item_travelcard, parent, false);
            return new CardViewHolder(cardView);
        }

        /**
         * Positions below cards.length bind a card; the extra last position from getItemCount
         * finds no card and becomes the add row.
         */
        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            String cardId = "";
            JSONObject card = cards != null && cards.length() > position ? cards.optJSONObject(position) : null;
            if (card != null) {
                holder.boundCard = card;
                cardId = card.optString("id");
                String type = WalletSdk.getInstance().getStatistics().extractType(card.optString("id"));
                String number = card.optString("number", "");
                String actualType = card.optString("type", "");

                String description = card.optString("description", "");

                String typeName = FormatUtils.getTravelCardName(actualType, TravelcardListActivity.this);
                // An id that yields no type name falls back to the default travel card name.
                if (type.length() == 0) {
                    type = TravelcardListActivity.this.getResources().getString(R.string.default_travelcard_name);
                }
                holder.nameLabel.setText(type);
                holder.numberText.setText(number);
                holder.descriptionText.setText(description);
                holder.separator.setVisibility(View.VISIBLE);
                holder.cardDataTable.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
                holder.shopLinkButton.setVisibility(View.GONE);

                // The first card is labelled as selected and gets no use button; every other card
                // gets one.
                if (position == 0) {
                    holder.selectedText.setVisibility(View.VISIBLE);
                    holder.useButton.setVisibility(View.GONE);
                }
                else {
                    holder.selectedText.setVisibility(View.GONE);
                    holder.useButton.setVisibility(View.VISIBLE);
                }
                // Without a number there is nothing to re-add, so the use button is hidden and its
                // listener is not replaced.
                if (number.length() == 0) {
                    holder.useButton.setVisibility(View.GONE);
                }
                else {
                    // Passes the displayed name, which may be the default name, together with the
                    // number and the card's type prefix.
                    UseCardListener useCardListener = new UseCardListener(type, number, actualType);
                    holder.useButton.setOnClickListener(useCardListener);
                }

                if (description.length() == 0) {
                    holder.descriptionText.setVisibility(View.GONE);
                    holder.descriptionText.setText("");
                } else {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                }

                // A new layout manager and a new TravelLineAdapter are created on each bind, so
                // the nested list always reflects the bound card.
                LinearLayoutManager layoutManager = new LinearLayoutManager(cardList.getContext(), RecyclerView.VERTICAL, false);
                holder.linesList.setLayoutManager(layoutManager);
                holder.linesList.setHasFixedSize(true);
                TravelLineAdapter adapter = new TravelLineAdapter();
                adapter.lines = card.optJSONArray("product");
                holder.linesList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            else {
                // this is the "add" entry
                holder.boundCard = null;
                // The add and shop buttons are shown only when at least one prefix exists;
                // otherwise cardId stays "" for the edit listener.
                ArrayList<String> prefixes = WalletSdk.getInstance().getStatistics().getPrefixes();
                holder.cardDataTable.setVisibility(View.GONE);
                if (prefixes != null && prefixes.size() > 0) {
                    holder.addButton.setVisibility(View.VISIBLE);
                    holder.shopLinkButton.setVisibility(View.VISIBLE);
                    holder.separator.setVisibility(View.GONE);
                    cardId = "ADD_CARD";
                }
            }
            // Listeners are reattached on every bind because holders are reused across positions.
            holder.editButton.setOnClickListener(new OpenCardDetailListener(cardId));
            holder.addButton.setOnClickListener(new OpenCardDetailListener("ADD_CARD"));
            holder.shopLinkButton.setOnClickListener(CardListAdapter.this::onAddCardClick);
        }

        void setCards(JSONArray cards) {
            this.cards = cards;
        }

        @Override
        public int getItemCount() {

            // One extra item for the add row, so a null array still yields a single row.
            return cards != null ? cards.length() + 1 : 1;
        }
    }

    private final CardListAdapter cardAdapter = new CardListAdapter();
    private RecyclerView cardList;
    private DialogFragment loadingDialog;

    /**
     * Fades the list in only while the adapter has no cards yet, so reloads of an already filled
     * list appear without the animation.
     */
    private void showList() {
        hideLoading();
        boolean newList = cardAdapter.cards == null || cardAdapter.cards.length() == 0;
        if (newList) {
            Animation fadeAnimation = AnimationUtils.loadAnimation(TravelcardListActivity.this, android.R.anim.fade_in);
            cardList.startAnimation(fadeAnimation);
        }
        cardList.setVisibility(View.VISIBLE);
    }

    private void onHelpClick(View clickedView) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HELP_TOPIC", "travelcard");
        startActivity(intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get
     * RELOAD_WEBSHOP.
     */
    private void sendReloadBroadcast() {
        Intent mIntent = new Intent("RELOAD_WEBSHOP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
    }


    /**
     * The array is applied even after an error; a null array leaves only the add row.
     */
    private void onCardsLoaded(JSONArray cards, ApiResponse response) {
        showList();
        if (response != null) {
            ErrorHelper.handleError(this.getSupportFragmentManager(), TravelcardListActivity.this, response);
        }

        cardAdapter.setCards(cards);
        cardAdapter.notifyDataSetChanged();
    }

    private void loadCards() {

        beginLoading();
        WalletSdk.getInstance().getStatistics().loadExternalIds(this::onCardsLoaded);

    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing back stack, so MainActivity becomes
     * the task root with the FAST_LOGIN and RELOAD_TRANSACTIONS extras.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FAST_LOGIN", true);
        intent.putExtra("RELOAD_TRANSACTIONS", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Inner class so its callback can reach the activity's hideLoading and loadCards.
     */
    private class UseCardListener implements View.OnClickListener {
        private final String name;
        private final String number;
        private final String type;

        UseCardListener(String name, String number, String type) {
            this.name = name;
            this.number = number;
            this.type = type;
        }

        /**
         * A null response is taken as success whatever the boolean says, and only then is the list
         * reloaded.
         */
        private void onUseFinished(boolean success, ApiResponse response) {
            hideLoading();
            if (response != null) {
                ErrorHelper.handleError(TravelcardListActivity.this.getSupportFragmentManager(), TravelcardListActivity.this, response);
            }
            else {
                loadCards();
            }
        }

        @Override
        public void onClick(View v) {
            showLoading();
            WalletSdk.getInstance().getStatistics().addExternalId(name, number, type, this::onUseFinished);
        }
    }

    private void setupAdapter(RecyclerView list) {
        list.setAdapter(cardAdapter);
    }

    private void beginLoading() {
        showLoading();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travelcard_list);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        cardList = findViewById(R.id.travelcard_list);

        cardList.setLayoutManager(new LinearLayoutManager(this));

        setupAdapter(cardList);
        LinearLayout helpButton = findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::onHelpClick);
        }

        beginLoading();
        // Cards are loaded only from onSuccess. A 64 status is reported but loading still goes
        // ahead. After onError nothing loads here, while onResume, which always follows onCreate,
        // loads again.
        WalletSdk.getInstance().getConsumerSession().fetchConsumer(new ApiCallback() {
            @Override
            public boolean onError(ApiResponse response) {
                ErrorHelper.handleError(getSupportFragmentManager(), TravelcardListActivity.this, response);

                // The list is still shown after a session error, so the add row stays reachable.
                showList();
                return false;
            }

            @Override
            public boolean onSuccess(ApiResponse response) {
                showList();
                if (response.getStatusCode() == 64)
                    ErrorHelper.handleError(getSupportFragmentManager(), TravelcardListActivity.this, response);

                loadCards();

                return false;
            }
        }, new HashMap<>(), "force_skip_cache", Boolean.FALSE);
    }

    /**
     * Also runs right after onCreate, so two card loads can be in flight at first launch; the
     * showLoading guard keeps a single dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCards();
    }

    @Override
    public void onStop() {
        super.onStop();
        final TravelcardListActivity activity = this;
        Runnable r = () -> activity.sendReloadBroadcast();
        // The broadcast is posted 200 ms later on the main looper, and the handler keeps the
        // activity referenced until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(r, 200);
    }

    public void showLoading() {
        if (loadingDialog == null)
            loadingDialog = ProgressDialog.showProgress(this.getSupportFragmentManager());
    }

}

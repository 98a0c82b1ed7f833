package app.util;

import java.util.Currency;

/** The symbol shown after an amount for an ISO 4217 currency code ("EUR" gives "€"); an unknown code is shown as it is. */
public class CurrencySymbols {

    public String getSymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }
}

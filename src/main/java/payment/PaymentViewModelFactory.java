/*
 * Supplies SettlePaymentViewModel instances to ViewModelProvider, passing along the account,
 * product and order id given at construction.
 */
package payment;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.SettlePaymentViewModel;
import app.model.PaymentAccount;
import app.model.Product2;

public class PaymentViewModelFactory implements ViewModelProvider.Factory {
    private final String orderId;

    private final PaymentAccount gateway;
    private final Product2 store;


    public PaymentViewModelFactory(PaymentAccount gateway, Product2 store, String orderId) {
        this.gateway = gateway;
        this.store = store;
        this.orderId = orderId;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts SettlePaymentViewModel or any of its supertypes, such as ViewModel, which keeps
        // the unchecked cast below valid; any other class is rejected.
        if (!modelClass.isAssignableFrom(SettlePaymentViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return (T) new SettlePaymentViewModel(gateway, store, orderId);
    }
}

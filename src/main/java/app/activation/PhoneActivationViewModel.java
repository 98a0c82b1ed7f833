/*
 * Holds the state of the phone activation flow: an integer status, an error LiveData and the phone
 * number. Statuses change as consumer-session requests complete. The first getStatusLiveData call
 * triggers a consumer fetch. setPhoneNumber and submitActivationCode each set status 4 and send
 * one setConsumerData request, and their callbacks map the response's status code and the
 * profile's locale field to the next status. All updates use setValue, which LiveData allows only
 * on the main thread.
 */
package app.activation;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.account.WalletSdk;
import app.api.ApiCallback;
import errors.ErrorUtils;
import app.model.ApiResponse;
import app.model.UserProfile;

import java.util.HashMap;

public class PhoneActivationViewModel extends ViewModel {
    /**
     * Null until getStatusLiveData first runs; that null is what triggers loadStatus.
     */
    private final MutableLiveData<Integer> statusLiveData = new MutableLiveData<>();
    private final MutableLiveData<ErrorUtils.ErrorInfo> errorLiveData = new MutableLiveData<>();
    /**
     * Never null: setPhoneNumber ignores null, and the callbacks copy in non-empty locale values
     * or the session token.
     */
    private String phoneNumber = "";

    /**
     * Sets status 4, then fetches the consumer. An error gives -1. A success with status code 1
     * gives 1 when the profile's locale is empty; otherwise it gives 3, and the locale is kept as
     * the phone number. Any other status code gives -1. Both callbacks keep the response in
     * operation.
     */
    private void loadStatus() {

        statusLiveData.setValue(4);

        ApiCallback callback = new ApiCallback() {

            @Override
            public boolean onError(ApiResponse operation) {
                statusLiveData.setValue(-1);
                PhoneActivationViewModel.this.operation = operation;
                return false;
            }

            @Override
            public boolean onSuccess(ApiResponse operation) {
                PhoneActivationViewModel.this.operation = operation;
                if (operation.getStatusCode() == 1) {
                    UserProfile consumer = (UserProfile) operation.getData();
                    if (consumer.getLocale().isEmpty()) {
                        statusLiveData.setValue(1);
                    } else {
                        phoneNumber = consumer.getLocale();
                        statusLiveData.setValue(3);
                    }
                } else {
                    statusLiveData.setValue(-1);
                }
                return false;
            }
        };

        // The empty map and the string and boolean arguments go to the session as they are.
        WalletSdk.getInstance().getConsumerSession().fetchConsumer(callback, new HashMap<>(), "force_skip_cache", Boolean.FALSE);
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    public ApiResponse getOperation() {
        return operation;
    }

    private ApiResponse operation = null;


    /**
     * Sets 4 before loadStatus, which also sets 4, so observers attached afterwards see a non-null
     * value immediately.
     */
    public MutableLiveData<Integer> getStatusLiveData() {
        if (statusLiveData.getValue() == null) {
            statusLiveData.setValue(4);
            this.loadStatus();
        }
        return statusLiveData;
    }

    MutableLiveData<ErrorUtils.ErrorInfo> getErrorLiveData() {
        // Seeds an empty ErrorInfo once, so observers always receive a non-null value first.
        if (errorLiveData.getValue() == null) {
            ErrorUtils.ErrorInfo info = new ErrorUtils.ErrorInfo();
            errorLiveData.setValue(info);
        }
        return errorLiveData;
    }


    /**
     * Null or empty codes are dropped before any status change. Otherwise the code is sent under
     * "verifyid" and handleActivationResult decides the next status.
     */
    void submitActivationCode(String code) {
        "setActivationCode ".concat(String.valueOf(code));
        if (code == null) {
            return;
        }
        if (code.isEmpty()) {
            return;
        }
        HashMap optParams = new HashMap<>();

        optParams.put("verifyid", code);
        statusLiveData.setValue(4);
        WalletSdk.getInstance().getConsumerSession().setConsumerData(this::handleActivationResult, optParams, null);
    }

    /**
     * A null number is ignored and not stored. An empty number is stored but sends nothing. A
     * number equal to the session token is stored without a request, which prevents re-sending the
     * token the fragment displays as a fallback. Any other value is sent as
     * "consumer_str_telephone".
     */
    public void setPhoneNumber(String phoneNumber) {
        "setPhoneNumber ".concat(String.valueOf(phoneNumber));
        if (phoneNumber == null) {
            return;
        }
        this.phoneNumber = phoneNumber;
        if (phoneNumber.isEmpty()) {
            return;
        }
        if (WalletSdk.getInstance().getConsumerSession().getState().getToken().equals(phoneNumber)) {
            return;
        }
        HashMap optParams = new HashMap<>();

        optParams.put("consumer_str_telephone", phoneNumber);
        statusLiveData.setValue(4);
        WalletSdk.getInstance().getConsumerSession().setConsumerData(this::handlePhoneResult, optParams, null);
    }

    /**
     * Status code 1 gives 5 when the returned profile's locale is empty, and -2 otherwise. Every
     * other code gives -1. Unlike handlePhoneResult, no error info is posted, so the error text
     * keeps whatever was last set.
     */
    private boolean handleActivationResult(ApiResponse operation) {
        this.operation = operation;
        if (operation.getStatusCode() == 1) {
            UserProfile consumer = (UserProfile) operation.getData();
            if (consumer.getLocale().isEmpty()) {
                statusLiveData.setValue(5);
            } else {
                statusLiveData.setValue(-2);
            }
            return true;
        }
        statusLiveData.setValue(-1);
        return true;
    }

    /**
     * Status code 1 gives 5 for an empty locale, or 3 with the locale stored as the phone number.
     * Code 64 gives -1, posts the error, and resets the phone number to the locale or, if that is
     * empty, the session token. Any other code gives -1 and posts the error.
     */
    private boolean handlePhoneResult(ApiResponse operation) {
        this.operation = operation;
        "setPhoneNumber: opStatus ".concat(String.valueOf(operation.getStatusCode()));
        if (operation.getStatusCode() == 1) {
            UserProfile consumer = (UserProfile) operation.getData();

            if (consumer.getLocale().isEmpty()) {
                statusLiveData.setValue(5);
            } else {
                phoneNumber = consumer.getLocale();
                statusLiveData.setValue(3);
            }
            return false;
        }
        if (operation.getStatusCode() == 64
        ) {
            statusLiveData.setValue(-1);
            // getErrorLiveData is called for its side effect of seeding, then overwritten with the
            // response's handler as the error info.
            getErrorLiveData().setValue(operation.getResponseHandler());
            UserProfile consumer = (UserProfile) operation.getData();
            phoneNumber = consumer.getLocale().isEmpty()?
                    WalletSdk.getInstance().getConsumerSession().getState().getToken():
                    consumer.getLocale();
            return false;
        }

        statusLiveData.setValue(-1);
        getErrorLiveData().setValue(operation.getResponseHandler());
        return false;
    }
}

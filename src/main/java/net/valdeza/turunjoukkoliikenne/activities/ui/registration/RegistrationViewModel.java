/*
 * Activity-scoped state shared by the registration steps: title, email, password, phone, phone
 * visibility, progress, status, and the registration call itself. Each LiveData is created on its
 * getter's first call, so the getters do not return null. The constructor seeds email and password
 * with empty strings and forceSkipCache with false. register builds request parameters from the
 * stored email, password and phone and passes them, with resultCallback, to the SDK consumer
 * session. That callback writes the response into registrationResult for observers.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.account.WalletSdk;
import app.auth.Matcher;
import app.model.ApiResponse;

import java.util.HashMap;

public class RegistrationViewModel extends ViewModel {

    private MutableLiveData<String> title;

    private MutableLiveData<String> email;
    private MutableLiveData<String> password;
    private MutableLiveData<String> phone;
    private MutableLiveData<Boolean> phoneVisible;

    /**
     * Bound once to onRegistrationResult, so the same callback instance is passed on every
     * register call.
     */
    private final Matcher resultCallback;
    private MutableLiveData<Boolean> registrationStarted;
    private MutableLiveData<ApiResponse> registrationResult;
    private MutableLiveData<Integer> progressStep;

    private MutableLiveData<Boolean> forceSkipCache;
    private MutableLiveData<String> statusMessage;

    public RegistrationViewModel() {
        super();
        resultCallback = this::onRegistrationResult;

        // Seeding empty strings means getValue returns "" rather than null before any input. The
        // email step treats "" as nothing saved.
        getEmail().setValue("");
        getPassword().setValue("");
        getForceSkipCache().setValue(false);
    }

    MutableLiveData<Integer> getProgressStep() {
        if (progressStep == null) {
            progressStep = new MutableLiveData<>();
        }
        return progressStep;
    }

    MutableLiveData<Boolean> getPhoneVisible() {
        if (phoneVisible == null) {
            phoneVisible = new MutableLiveData<>();
        }
        return phoneVisible;
    }

    MutableLiveData<Boolean> getRegistrationStarted() {
        if (registrationStarted == null) {
            registrationStarted = new MutableLiveData<>();
        }
        return registrationStarted;
    }

    MutableLiveData<String> getStatusMessage() {
        if (statusMessage == null) {
            statusMessage = new MutableLiveData<>();
        }
        return statusMessage;
    }

    MutableLiveData<String> getTitle() {
        if (title == null) {
            title = new MutableLiveData<>();
        }
        return title;
    }

    MutableLiveData<String> getPhone() {
        if (phone == null) {
            phone = new MutableLiveData<>();
        }
        return phone;
    }

    /**
     * Only the first call, while forceSkipCache is still false, flips it to true and marks
     * registration as started. Later calls skip that block but still send the request.
     */
    void register() {
        if (getForceSkipCache().getValue() == Boolean.FALSE) {
            getForceSkipCache().setValue(true);
            getRegistrationStarted().setValue(true);
        }
        HashMap<String, Object> parameters = buildConsumerParams();
        WalletSdk.getInstance().getConsumerSession().registerConsumer(resultCallback, parameters, "force_skip_cache");
    }

    MutableLiveData<Boolean> getForceSkipCache() {
        if (forceSkipCache == null) {
            forceSkipCache = new MutableLiveData<>();
        }
        return forceSkipCache;
    }

    MutableLiveData<ApiResponse> getRegistrationResult() {
        if (registrationResult == null) {
            registrationResult = new MutableLiveData<>();
        }
        return registrationResult;
    }

    MutableLiveData<String> getEmail() {
        if (email == null) {
            email = new MutableLiveData<>();
        }
        return email;
    }

    MutableLiveData<String> getPassword() {
        if (password == null) {
            password = new MutableLiveData<>();
        }
        return password;
    }

    /**
     * Missing email or password is logged and its key left out, while a missing phone is left out
     * silently. For example, an email with an empty password yields a map holding only
     * consumer_str_email, plus one error log.
     */
    private HashMap<String, Object> buildConsumerParams() {
        HashMap<String, Object> consumerParams = new HashMap<>();
        String inputEmail = getEmail().getValue();
        if (inputEmail != null && !inputEmail.isEmpty()) {
            consumerParams.put("consumer_str_email", inputEmail);
        } else {
            Log.e("RegistrationViewModel", "getConsumerInfoParams: Parameter consumer_str_email missing!");
        }
        String inputPwd = getPassword().getValue();
        if (inputPwd != null && !inputPwd.isEmpty()) {
            consumerParams.put("consumer_str_password", inputPwd);
        } else {
            Log.e("RegistrationViewModel", "getConsumerInfoParams: Parameter consumer_str_password missing!");
        }
        String phoneNumber = getPhone().getValue();
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            consumerParams.put("consumer_str_telephone", phoneNumber);
        }
        return consumerParams;
    }

    /**
     * MutableLiveData.setValue must run on the main thread, so this relies on the SDK calling the
     * callback there.
     */
    private boolean onRegistrationResult(ApiResponse response) {
        getRegistrationResult().setValue(response);
        return true;
    }
}

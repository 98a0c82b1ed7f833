/*
 * Loads a consumer file through WalletSdk, reports progress as an integer LiveData state and keeps
 * the last response in result for the activity to read. Successful responses whose first
 * credential has a payload go into a static cache keyed by file id. The cache is shared by all
 * instances and reused until the expiry time in the credential's label passes. setSessionKey
 * empties the cache whenever the key changes.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.account.WalletSdk;
import app.api.ApiCallback;
import app.model.ApiResponse;
import app.model.Credential2;
import app.security.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class FileViewModel extends ViewModel {
    /**
     * Static, so cached responses outlive a single view model and activity.
     */
    private static final HashMap<String,ApiResponse> cache = new HashMap<>();
    private ApiResponse result;

    public static final int FILE_AVAILABLE = 2;
    public static final int FILE_NOT_AVAILABLE=-2;
    public static final int ERROR_ACTION_REQUIRED = -1;
    public static final int LOADING=1;
    private final MutableLiveData<Integer> state = new MutableLiveData<Integer>();
    private static String sessionKey = "";

    public ApiResponse getResult() {
        return result;
    }

    /**
     * Sets the state to 0 on the first call, a value that none of the public constants uses.
     */
    public MutableLiveData<Integer> getState() {
        if (state.getValue() == null) {
            state.setValue(0);
        }
        return state;
    }

    /**
     * Always sets LOADING first, then settles on another state, either at once from the cache or
     * later from the callback.
     */
    void loadFile(final  String fileId) {
        state.setValue(LOADING);
        boolean error = false;
        if (cache.containsKey(fileId)) {
            ApiResponse response = cache.get(fileId);
            if (response!=null) {
                ArrayList<Credential2> credentials =
                        (ArrayList<Credential2>)response.getData();
                String expire= "";
                if (credentials.size()>0) {
                    Credential2 cred = credentials.get(0);
                    if (cred!=null) {
                        if (cred.getPayload() != null) {
                            expire = cred.getLabel();
                        }
                        error = (cred.getPayload() == null);
                    }
                }
                // The label holds the expiry time; for example, an expiry parsed as 1000 with a
                // current time of 900 leaves 100, so the cached copy is reused. An empty expiry
                // counts as never expiring, but a null payload still blocks reuse.
                long timeToExpire = TimeProvider
                        .getInstance()
                        .parseTime(expire) - TimeProvider.getInstance().getCurrentTime();
                // Reuse the cached file while it is still valid
                if (((timeToExpire>0) || expire.isEmpty()) && !error) {
                    result = response;
                    state.setValue(FILE_AVAILABLE);
                    return;
                }
                // Expired or payload-less entries are dropped before fetching again.
                cache.remove(fileId);
            }
        }
        // The callback stores the response in result before setting any state, so getResult is
        // already filled when observers run.
        WalletSdk
                .getInstance()
                .getConsumerFile(new ApiCallback() {
                    @Override
                    public boolean onSuccess(ApiResponse response) {
                        result = response;
                        // An accepted response with at least one credential becomes
                        // FILE_AVAILABLE, and is cached, or FILE_NOT_AVAILABLE, depending on its
                        // first payload. Rejected responses, or accepted ones with no credentials,
                        // become ERROR_ACTION_REQUIRED.
                        if (response.isAccepted()) {
                            ArrayList<Credential2> credentials = (ArrayList<Credential2>)response.getData();
                            if (credentials.size()>0) {
                                Credential2 cred = credentials.get(0);
                                if (cred.getPayload()!=null) {
                                    cache.put(fileId, response);
                                    state.setValue(FILE_AVAILABLE);
                                } else {
                                    state.setValue(FILE_NOT_AVAILABLE);
                                }
                                return false;
                            }
                        }
                        state.setValue(ERROR_ACTION_REQUIRED);
                        return false;
                    }

                    @Override
                    public boolean onError(ApiResponse error) {
                        result = error;
                        state.setValue(ERROR_ACTION_REQUIRED);
                        return false;
                    }
                }, fileId, "force_skip_cache");
    }

    /**
     * Clears the shared cache only when the new key differs from the stored one.
     */
    public void setSessionKey(String sessionKey) {
        if (!sessionKey.equals(FileViewModel.sessionKey)) {
            cache.clear();
            FileViewModel.sessionKey = sessionKey;
        }
    }
}

package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Locale;

import app.account.WalletSdk;
import app.model.ApiResponse;

/**
 * Redeems a share code (a ticket shared by another consumer) through consumerset
 * consumer_str_sharecode. The result is 3 while the request runs, 4 when accepted, -2 when the
 * backend refuses the code and -1 on a local error (for example no network, code 1).
 */
public class ShareableViewModel extends ViewModel {

    private final MutableLiveData<Integer> result = new MutableLiveData<>();
    private ApiResponse response;

    public MutableLiveData<Integer> getResultLiveData() {
        return result;
    }

    public ApiResponse getResponse() {
        return response;
    }

    public void submit(String code) {
        result.setValue(3);
        WalletSdk.getInstance().getConsumerSession().updateConsumerField("consumer_str_sharecode",
                code.trim().toUpperCase(Locale.ROOT), reply -> {
                    response = reply;
                    if (reply.isAccepted()) {
                        result.setValue(4);
                    } else if (reply.getInternalErrorCode() != 0) {
                        result.setValue(-1);
                    } else {
                        result.setValue(-2);
                    }
                    return true;
                });
    }
}

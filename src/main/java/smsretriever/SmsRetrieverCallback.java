/*
 * Binder interface whose one method receives the Status the SMS retriever service reports back.
 */
package smsretriever;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface SmsRetrieverCallback extends IInterface {
    void onStatus(Status status);
}

/*
 * Receives the SMS Retriever broadcast and turns its status into a single callback on the
 * registered SmsListener. On success the message text goes through SmsCodeParser and the extracted
 * code is passed on. A timeout calls onTimeout, and network, connection and general errors call
 * onError with a fixed text. If no listener is set, the results are dropped.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.util.SmsCodeParser;

/**
 * BroadcastReceiver to wait for SMS messages.
 */
public class SmsReceiver extends BroadcastReceiver {

    private SmsListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception while reading the extras, such as missing extras or a missing status, ends
        // handling silently with no callback.
        try {
            // Broadcasts with any other action are ignored.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status)extras.get(SmsRetriever.EXTRA_STATUS);
                // Status codes not listed here produce no callback.
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        SmsCodeParser parser = new SmsCodeParser();
                        // Whatever SmsCodeParser returns, including for a message with no code, is
                        // passed to the listener unchanged.
                        String code = parser.extractCode(message);
                        // Extract one-time code from the message
                        if (listener != null)
                            listener.onSmsReceived(code);
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        if (listener != null) listener.onTimeout();
                        break;
                    case CommonStatusCodes.NETWORK_ERROR:
                        if (listener != null) listener.onError("NETWORK ERROR");
                        break;
                    case CommonStatusCodes.API_NOT_CONNECTED:
                        if (listener != null) listener.onError("API NOT CONNECTED");
                        break;
                    case CommonStatusCodes.ERROR:
                        if (listener != null) listener.onError("SOME THING WENT WRONG");
                        break;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public void setListener(SmsListener listener) {
        this.listener = listener;
    }

    public interface SmsListener{
        void onSmsReceived(String code);
        void onTimeout();
        void onError(String error);
    }
}

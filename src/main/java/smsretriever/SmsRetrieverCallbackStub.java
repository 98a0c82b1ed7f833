package smsretriever;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import rpc.RemoteStub;

/**
 * Receiving end of the SMS retriever result: transaction 1 carries the Status (or null).
 */
abstract class SmsRetrieverCallbackStub extends RemoteStub implements SmsRetrieverCallback {
  SmsRetrieverCallbackStub() {
    super("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverResultCallback");
  }

  @Override
  protected boolean onTransactDispatch(int code, Parcel data, Parcel reply, int flags) {
    if (code != 1) {
      return false;
    }
    onStatus(data.readInt() == 0 ? null : Status.CREATOR.createFromParcel(data));
    return true;
  }
}

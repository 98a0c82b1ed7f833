package smsretriever;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import rpc.RemoteProxy;

/**
 * Caller end of the SMS retriever service: transaction 1 starts retrieval and hands over the
 * callback that receives the Status.
 */
final class SmsRetrieverServiceProxy extends RemoteProxy {
  SmsRetrieverServiceProxy(IBinder binder) {
    super(binder, "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");
  }

  void startSmsRetriever(SmsRetrieverCallback callback) throws RemoteException {
    Parcel request = newRequest();
    request.writeStrongBinder(callback == null ? null : callback.asBinder());
    transactVoid(1, request);
  }
}

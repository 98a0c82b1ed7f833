/*
 * Service-side binder base: onTransact lets Binder handle codes above 16777215 itself. Lower codes
 * must carry this interface's token before the call is handed to dispatchTransaction, which
 * subclasses override.
 */
package smsretriever;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class SmsRetrieverStub extends Binder implements IInterface {

  protected SmsRetrieverStub(String str) {
    attachInterface(this, str);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  protected boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
    throw null;
  }

  @Override
  public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
    if (i > 16777215) {
      // A high code that Binder does not handle still falls through to dispatchTransaction.
      if (super.onTransact(i, parcel, parcel2, i2)) {
        return true;
      }
    } else {
      parcel.enforceInterface(getInterfaceDescriptor());
    }
    return dispatchTransaction(i, parcel, parcel2, i2);
  }
}

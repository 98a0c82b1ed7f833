/*
 * Server side of a Binder interface: the constructor registers this object under the descriptor,
 * and onTransact checks the interface token for codes up to 16777215. Those codes are then passed
 * to onTransactDispatch.
 */
package rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String interfaceDescriptor) {
        this.attachInterface(this, interfaceDescriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 go to Binder itself; lower codes belong to this stub
        // and must carry its interface token before being dispatched.
        boolean handledByFramework;
        if (code > 16777215) {
            handledByFramework = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
            handledByFramework = false;
        }

        // Codes above the limit that Binder itself does not handle also fall through to
        // onTransactDispatch.
        return handledByFramework ? true : this.onTransactDispatch(code, data, reply, flags);
    }

    protected boolean onTransactDispatch(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}

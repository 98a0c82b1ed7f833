/*
 * Client side of a Binder interface: newRequest starts a parcel with the interface descriptor, and
 * the transact helpers send it to the wrapped IBinder under a transaction code. Every helper
 * recycles the request parcel after sending it. transactVoid and transactForReply rethrow any
 * exception the remote side wrote into the reply. transactForReply returns the reply parcel, which
 * the caller then owns and must recycle.
 */
package rpc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel newRequest() {
        Parcel request = Parcel.obtain();
        // Prefix the payload with this proxy's descriptor so the receiving
        // stub's enforceInterface() check accepts the transaction.
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    protected final void transactVoid(int transaction, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            this.binder.transact(transaction, request, response, 0);
            // Drain any exception marshaled out by the peer before returning.
            response.readException();
        } finally {
            request.recycle();
            response.recycle();
        }
    }

    protected final Parcel transactForReply(int transaction, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            this.binder.transact(transaction, request, response, 0);
            response.readException();
        } catch (RuntimeException failure) {
            response.recycle();
            throw failure;
        } finally {
            request.recycle();
        }
        return response;
    }

    /**
     * Passes no reply parcel, so nothing is read back; any failure is rethrown unchanged.
     */
    protected final void transactOneway(int transaction, Parcel request) {
        try {
            try {
                this.binder.transact(transaction, request, null, 1);
            } finally {
                request.recycle();
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, including a checked one, is thrown
     * as it is; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

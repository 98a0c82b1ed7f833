package credentials;

import android.os.IBinder;

import rpc.RemoteProxy;

/**
 * Caller end of the credentials service binder.
 */
final class CredentialsServiceProxy extends RemoteProxy {
    CredentialsServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}

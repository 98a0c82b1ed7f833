/*
 * Connects to the credentials service through GmsClient. The base class binds using the start
 * action and descriptor given here, and createServiceInterface() wraps the returned binder in a
 * CredentialsServiceProxy. The options passed in are copied with a newly generated session id, and
 * their Bundle is sent as the extra arguments of the get-service request.
 */
package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.internal.ClientSettings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClient;

public final class CredentialsClient extends GmsClient {
    private final Auth.AuthCredentialsOptions clientSettings;

    public CredentialsClient(Context context, Looper looper, ClientSettings settings, Auth.AuthCredentialsOptions options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, settings, connectionCallbacks, connectionFailedListener);
        // A null options falls back to the default zba, so the builder always has something to
        // copy.
        if (options == null) {
            options = Auth.AuthCredentialsOptions.zba;
        }

        Auth.AuthCredentialsOptions.Builder builder = new Auth.AuthCredentialsOptions.Builder(options);
        // Each client instance gets its own value from SessionIdGenerator, set on the copy built
        // here.
        builder.zba(SessionIdGenerator.generate());
        this.clientSettings = new Auth.AuthCredentialsOptions(builder);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields null.
        if (iBinder == null) {
            return null;
        }
        // The descriptor must match getServiceDescriptor(). An existing CredentialsServiceProxy
        // found this way is reused; otherwise a new proxy wraps the binder.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        return localInterface instanceof CredentialsServiceProxy ? (CredentialsServiceProxy) localInterface : new CredentialsServiceProxy(iBinder);
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.clientSettings.zba();
    }
}

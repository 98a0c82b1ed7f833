/*
 * Play services connection client for the SMS retriever service. It gives the service descriptor
 * and start action used to bind and sets a minimum APK version. It also turns the bound IBinder
 * into a SmsRetrieverServiceProxy, which SmsRetrieverCall reaches through getService. The super
 * call passes 126 along with the caller's looper, settings and connection listeners.
 */
package smsretriever;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class SmsRetrieverGmsClient extends GmsClient {
  public SmsRetrieverGmsClient(Context baseContext, Looper looper, ClientSettings clientSettings, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
    super(baseContext, looper, 126, clientSettings, connectionCallbacks, connectionFailedListener);
  }

  @Override
  protected final String getServiceDescriptor() {
    // Must match the descriptor that SmsRetrieverProxy writes into every request parcel and that
    // createServiceInterface queries.
    return "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
  }

  @Override
  public final boolean usesClientTelemetry() {
    return true;
  }

  @Override
  public final int getMinApkVersion() {
    return 12451000;
  }

  @Override
  protected final IInterface createServiceInterface(IBinder iBinder) {
    SmsRetrieverServiceProxy smsRetrieverServiceProxy;
    if (iBinder == null) {
      smsRetrieverServiceProxy = null;
    } else {
      IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");
      if (localInterface instanceof SmsRetrieverServiceProxy) {
        smsRetrieverServiceProxy = (SmsRetrieverServiceProxy) localInterface;
      } else {
        smsRetrieverServiceProxy = new SmsRetrieverServiceProxy(iBinder);
      }
    }
    return smsRetrieverServiceProxy;
  }

  @Override
  public final Feature[] getApiFeatures() {
    // Shares the same array as SmsRetrieverFeatures.features, so all four features are declared.
    return SmsRetrieverFeatures.features;
  }

}

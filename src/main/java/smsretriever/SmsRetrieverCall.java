/*
 * Runs the remote start call for SmsRetrieverClient: Play services calls accept with the connected
 * client and a task source, and the client's binder is wrapped in a service proxy that gets a
 * result callback completing that task.
 */
package smsretriever;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class SmsRetrieverCall implements RemoteCall {
  public final SmsRetrieverClient client;

  public SmsRetrieverCall(SmsRetrieverClient smsRetrieverClient) {
    this.client = smsRetrieverClient;
  }

  @Override
  public final void accept(Object obj, Object obj2) throws RemoteException {
    SmsRetrieverClient smsRetrieverClient = this.client;
    // Both arguments arrive untyped and are cast; an argument of another type throws
    // ClassCastException.
    BaseGmsClient gmsClient = (BaseGmsClient) obj;
    TaskCompletionSource<Void> taskSource = (TaskCompletionSource<Void>) obj2;
    new SmsRetrieverServiceProxy(gmsClient.getService().asBinder()).startSmsRetriever(new SmsRetrieverResultCallback(smsRetrieverClient, taskSource));
  }
}

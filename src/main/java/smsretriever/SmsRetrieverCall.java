package smsretriever;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;

import app.tasks.m_2;

public final class SmsRetrieverCall implements RemoteCall {
  public final SmsRetrieverClient client;

  public SmsRetrieverCall(SmsRetrieverClient smsRetrieverClient) {
    this.client = smsRetrieverClient;
  }

  /**
   * obj is the connected GMS client and obj2 the task source that the result callback completes.
   * Other types fail with ClassCastException.
   */
  @Override
  public final void accept(Object obj, Object obj2) throws RemoteException {
    SmsRetrieverClient smsRetrieverClient = this.client;
    BaseGmsClient gmsClient = (SmsRetrieverGmsClient) obj;
    m_2 taskSource = (m_2) obj2;
    ((SmsRetrieverServiceProxy) gmsClient.getService()).startSmsRetriever(new SmsRetrieverResultCallback(smsRetrieverClient, taskSource));
  }
}

package smsretriever;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import app.tasks.l_2;

public final class SmsRetrieverClient extends v1.b_2 {
  public SmsRetrieverClient(Activity activity) {
    super(activity);
  }

  public SmsRetrieverClient(Context baseContext) {
    super(baseContext);
  }

  /**
   * Starts SMS retrieval. The call requires the service to offer the sms_retrieve feature.
   */
  @Override
  public final l_2<Void> v() {
    return i(TaskApiCall.builder().run(new SmsRetrieverCall(this)).setFeatures(SmsRetrieverFeatures.smsRetrieve).setMethodKey(1567).build());
  }
}

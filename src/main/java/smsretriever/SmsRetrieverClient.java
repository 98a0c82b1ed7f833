/*
 * SMS retriever client whose startSmsRetriever sends its own write call through SmsRetrieverCall,
 * tagged with the sms_retrieve feature and method key 1567. User-consent requests go instead to
 * the library's own client, built from the application context.
 */
package smsretriever;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

public final class SmsRetrieverClient extends com.google.android.gms.auth.api.phone.SmsRetrieverClient {
  public SmsRetrieverClient(Activity activity) {
    super(activity);
  }

  public SmsRetrieverClient(Context baseContext) {
    super(baseContext);
  }

  @Override
  public final Task<Void> startSmsRetriever() {
    return doWrite(TaskApiCall.builder().run(new SmsRetrieverCall(this)).setFeatures(SmsRetrieverFeatures.smsRetrieve).setMethodKey(1567).build());
  }

  /** The library's abstract client asks for this too; the library's own client serves it. */
  @Override
  public final Task<Void> startSmsUserConsent(String senderPhoneNumber) {
    return SmsRetriever.getClient(getApplicationContext()).startSmsUserConsent(senderPhoneNumber);
  }
}

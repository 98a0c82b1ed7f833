/*
 * Receives the service's Status over binder and completes the held task, with a result on success
 * or an ApiException built from the status on failure.
 */
package smsretriever;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;

import com.google.android.gms.tasks.TaskCompletionSource;

final class SmsRetrieverResultCallback extends SmsRetrieverCallbackStub {
  final TaskCompletionSource<Void> taskSource;

  SmsRetrieverResultCallback(SmsRetrieverClient smsRetrieverClient, TaskCompletionSource<Void> source) {
    super();
    this.taskSource = source;
  }

  @Override
  public final void onStatus(Status status) {
    TaskUtil.setResultOrApiException(status, this.taskSource);
  }
}

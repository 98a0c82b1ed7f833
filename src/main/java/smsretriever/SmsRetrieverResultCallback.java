package smsretriever;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;

import app.tasks.m_2;

final class SmsRetrieverResultCallback extends SmsRetrieverCallbackStub {
  final m_2 taskSource;

  SmsRetrieverResultCallback(SmsRetrieverClient smsRetrieverClient, m_2 source) {
    super();
    this.taskSource = source;
  }

  @Override
  public final void onStatus(Status status) {
    // A successful Status completes the task with a null result. A failed one fails it with an
    // ApiException.
    TaskUtil.setResultOrApiException(status, this.taskSource);
  }
}

/*
 * Names and versions of the SMS retriever API features; the features array holds all four and is
 * what SmsRetrieverGmsClient reports as its API features.
 */
package smsretriever;

import com.google.android.gms.common.Feature;

public final class SmsRetrieverFeatures {

  public static final Feature smsCodeAutofill = new Feature("sms_code_autofill", 2);
  public static final Feature smsCodeBrowser = new Feature("sms_code_browser", 2);
  public static final Feature smsRetrieve = new Feature("sms_retrieve", 1);
  public static final Feature userConsent = new Feature("user_consent", 3);
  public static final Feature[] features = {smsCodeAutofill, smsCodeBrowser, smsRetrieve, userConsent};

}

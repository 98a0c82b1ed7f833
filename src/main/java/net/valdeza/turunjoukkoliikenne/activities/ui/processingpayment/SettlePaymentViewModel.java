/*
 * Drives one purchase through the wallet SDK and publishes its progress as LiveData for the UI.
 * The first read of getStartPurchaseState sends the payment request, and every SDK reply reaches
 * onPaymentComplete through a Matcher built by createCallback. A "pending" reply goes to
 * handleQueryResult, which keeps the transaction id, may publish a URL for the UI to open, and
 * polls the account again every second. The other statuses first load the consumer's transactions
 * and then, when settled, the consumer data, before setPaymentResult publishes the outcome. The
 * viewModelCleared flag stops all scheduled work, and retryCount limits error retries to 20 only
 * while retry is enabled.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.account.WalletSdk;
import app.auth.Matcher;
import errors.ErrorUtils;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.PaymentOptions;
import app.model.Product2;
import app.model.ProductGroup;
import api.request.ProductQuantity;
import app.security.AnalyticsLogger;
import app.startup.TrackerHub;

// Starts a payment, tracks the state of its settlement and queries the pending payment until it is settled.
public class SettlePaymentViewModel extends ViewModel
{
    /**
     * Receives the one pendingResultHolder object on every setPaymentResult call, so observers get
     * the same instance each time with its fields overwritten.
     */
    private MutableLiveData <PaymentResult> pendingResult;
    /**
     * This class sets 0 after construction, 1 once the request is sent, 2 for each pending reply,
     * and 3 or 4 when a successful or failed result is published.
     */
    private MutableLiveData <Integer> stateCode;
    /**
     * Set to false when the request is sent and to true the first time a payment URL is published.
     */
    private MutableLiveData <Boolean> loadingState;
    /**
     * Reset to null when the request is sent; receives queryPayload only for the IQ_BILLING
     * payment type.
     */
    private MutableLiveData<JSONObject> purchaseUrlData;
    /**
     * Receives queryPayload for payment types other than IQ_BILLING and OPERATOR.
     */
    private MutableLiveData<JSONObject> queryResult;
    private PaymentAccount paymentMethod = null;
    private Product2 purchase = null;
    private String returnUrlScheme = "";

    /**
     * Makes sure a payment URL is published to observers at most once for the life of this view
     * model.
     */
    private boolean urlShown = false;
    /**
     * Empty until the first pending reply supplies an id; every later poll and resumeQuery reuses
     * that id.
     */
    private String transactionId = "";
    /**
     * True from the moment a delayed poll is posted until the next reply reaches
     * onPaymentComplete; resumeQuery checks it so it does not start a second polling loop.
     */
    private boolean queryInProgress = false;
    private MutableLiveData<Boolean> startPurchaseState;
    private final PaymentResult pendingResultHolder = new PaymentResult();
    /**
     * The keys are overwritten in place, so observers holding an earlier value see the newest URL
     * and query code.
     */
    private final JSONObject queryPayload = new JSONObject();

    private MutableLiveData <String> referenceState;

    /**
     * Set by onCleared and by startQuery; once true, scheduleRetry, scheduleQueryWithDelay,
     * resumeQuery and handleQueryResult do nothing.
     */
    private boolean viewModelCleared = false;

    /**
     * Counts consecutive error retries; an "accept" or "pending" reply sets it back to 0.
     */
    private int retryCount = 0;

    /**
     * Only stateCode is created here, through its getter; the other LiveData are created lazily.
     * setPaymentResult writes the pendingResult field directly, so getPendingResultState must be
     * called before a result arrives.
     */
    public SettlePaymentViewModel( PaymentAccount payment, Product2 selectedPurchase, String scheme ) {
        paymentMethod = payment;
        purchase = selectedPurchase;
        returnUrlScheme = scheme;
        getStateCode().setValue(0);
    }
    /**
     * Posts queryPendingPaymentOnError on the main looper after one second. With retry enabled
     * nothing is posted once retryCount reaches 20; with retry disabled a retry is always posted.
     */
    private void scheduleRetry( String queryCode ) {
        if ( !viewModelCleared ) {
            if ( retryCount < 20 || !retryEnabled ) {
                Handler handler = new Handler( Looper.getMainLooper( ) );
                Runnable runnable = ( ) -> queryPendingPaymentOnError( queryCode );
                handler.postDelayed( runnable, 1000L );
            }
        }
    }
    /**
     * Sends the request with a non-rescheduling callback, so an error reply to the request itself
     * is not retried but goes on to the transaction lookup.
     */
    private void startPurchase() {
        List <ProductQuantity> productQuantityList = new ArrayList <>( );
        getStateCode().setValue( 1 );
        getLoadingState().setValue( false );
        getPurchaseUrlData().setValue( null );
        String reference = purchase.getSessionCode();
        HashMap <String, Object> memoData = new HashMap <>( );
        memoData.put( "reference", reference );
        // onPaymentComplete reads the reference back from here to find the matching transaction
        // group.
        getReferenceState().setValue( reference );
        // One ProductQuantity covers the whole purchase; for example, a purchase with 3 ids is
        // sent as quantity 3.
        int quantity = purchase.getIdList( ).size( );
        productQuantityList.add( new ProductQuantity( purchase, quantity ) );
        memoData.put( "payment_return_url", returnUrlScheme + "://" + paymentMethod.getType( ) );
        WalletSdk.getInstance( ).requestPayment( createCallback( false ), paymentMethod, productQuantityList, "force_skip_cache", memoData );
    }

    private void httpGet( String url, String queryCode ) {
        // The query code is carried into the callback, so follow-up polls use the same id.
        WalletSdk.getInstance( ).requestUrl( url, apiResponse -> handleQueryCallback( queryCode, apiResponse ) );
    }

    /**
     * Feeds a locally built response into the same path as SDK replies, without error
     * rescheduling.
     */
    private void runQuery( ApiResponse queryResult ) {
        Matcher cb = createCallback( false );
        cb.matches( queryResult );
    }
    /**
     * Status code 0 is treated as an error. Error code 1 with fewer than 20 retries schedules a
     * retry and returns true; any other error publishes a failure. Any other status code starts
     * the one-second polling of the pending payment instead.
     */
    private boolean handleQueryCallback( String queryCode, ApiResponse apiResponse ) {
        boolean rescheduleQuery = false;
        if ( apiResponse.getStatusCode( ) == 0 ) {
            ErrorUtils.ErrorInfo error = ErrorUtils.fromResponse( apiResponse );

            Log.e( "SettlePaymentViewModel", "paymentCallback error: " + error.getCode( ) );
            if ( retryCount < 20 && error.getCode( ) == 1 ) {
                scheduleRetry( queryCode );
                return true;
            }
            setPaymentResult( false, apiResponse, error );
        } else {
            scheduleQueryWithDelay( queryCode );
        }
        return rescheduleQuery;
    }
    /**
     * Last step of the settled path. The consumer session is refreshed only when the consumer
     * reply has status code 1, and success depends only on the original payment status.
     */
    private boolean onPurchaseStatusChecked( String status, ApiResponse purchaseResponse, ErrorUtils.ErrorInfo error, ApiResponse purchaseStatus ) {
        if ( purchaseStatus.getStatusCode( ) == 1 ) {
            JSONObject data = purchaseStatus.getJson( );
            WalletSdk.getInstance( ).getConsumerSession( ).updateConsumerFromJson( data );
        }
        // A payment whose own status was "error" but whose transaction group was accepted still
        // reaches this line with a status other than "accept", so it is published as a failure.
        setPaymentResult( status.equals( "accept" ), purchaseResponse, error );
        return true;
    }
    /**
     * Receives the transaction list for the purchase. txChecked starts as the payment status and
     * becomes "accept" when the list reply is accepted and the group found for the reference is
     * accepted. A settled result reloads consumer data before publishing; anything else publishes
     * a failure at once.
     */
    private boolean onAfterPurchase(
            String status, ApiResponse purchaseResponse, String reference, ErrorUtils.ErrorInfo error,
            ApiResponse transactionsResponse
    ) {
        String resultStatus2 = transactionsResponse.getStatus( );
        String txChecked = status;
        if ( resultStatus2.equals( "accept" ) ) {
            WalletSdk.getInstance( ).getRequestManager( ).log( "received_transactions", "after purchase, status:" + purchaseResponse.getStatus( ) );
            // The cast expects the transaction reply to carry PaymentOptions as its data.
            PaymentOptions paymentOptions = (PaymentOptions) transactionsResponse.getData( );
            if ( paymentOptions != null ) {
                ProductGroup group = paymentOptions.findGroup( reference );
                if ( group != null ) {
                    if ( group.isAccepted( ) ) {
                        txChecked = "accept";
                    }
                }
            }
        }
        if ( txChecked.equals( "accept" ) || txChecked.equals( "reject" ) ) {
            // Settled, refresh consumer data
            WalletSdk.getInstance( ).loadConsumerData(
                    apiResponse -> onPurchaseStatusChecked( status, purchaseResponse, error, apiResponse ), "force_skip_cache",
                    AnalyticsLogger.buildReference( "purchase", "Consumer after purchase : " + reference + " transactions status was :" + resultStatus2 ), false
            );
        } else {
            setPaymentResult( false, purchaseResponse, error );
        }
        return true;
    }

    /**
     * Central callback for every SDK payment reply. "accept" reports a purchase event to the
     * tracker, "pending" continues in handleQueryResult, and a reschedulable "error" with retries
     * left returns early, posting a retry only for codes 1 and 6. All remaining cases fall through
     * to the transaction lookup below.
     */
    private boolean onPaymentComplete( boolean reschedule, ApiResponse receivedData ) {
        ErrorUtils.ErrorInfo error = null;
        // Cleared before anything else, so resumeQuery can start a new loop once a reply has
        // arrived.
        this.queryInProgress = false;
        String status = receivedData.getStatus( );
        switch ( status ) {
            case "accept": {
                retryCount = 0;
                JSONObject responseData = receivedData.getJson( );
                String fileId = responseData.optString( "id" );
                double amount = Double.valueOf( responseData.optString( "account_amount", "" ) );
                String currency = responseData.optString( "account_currency", "" );
                String reference = responseData.optString( "reference", "" );

                TrackerHub.getInstance( ).trackEvent( "Purchase", fileId, amount, currency );
                break;
            }
            case "pending": {
                retryCount = 0;
                // A pending reply after the view model is cleared ends polling and publishes
                // nothing.
                if ( viewModelCleared ) {
                    return false;
                }
                return handleQueryResult( receivedData );
            }
            case "error": {
                error = ErrorUtils.fromResponse( receivedData );
                if ( reschedule && retryCount < 20 ) {
                    Log.e( "SettlePaymentViewModel", "paymentCallback error: " + error.getCode( ) );
                    switch ( error.getCode( ) ) {
                        case 1:
                        case 6:
                            scheduleRetry( transactionId );
                            break;
                    }
                    // Returns here for every error code while retries remain, so only codes 1 and
                    // 6 lead to another query.
                    return true;
                }
                break;
            }
            case "reject":
                error = ErrorUtils.fromResponse( receivedData );
                break;
            default:
                Log.e( "SettlePaymentViewModel", "Error, payment in middle state.. ? " );
                break;
        }

        // Null when startPurchase never ran, for example on the startQuery path.
        String reference = getReferenceState().getValue( );
        // The lambda below needs an effectively final copy, because error is reassigned in the
        // switch.
        ErrorUtils.ErrorInfo finalError = error;
        WalletSdk.getInstance( ).getConsumerSession( ).getConsumerTransactions(
                apiResponse -> onAfterPurchase( status, receivedData, reference, finalError, apiResponse ),AnalyticsLogger.buildReference( "purchase", "Transactions for purchase : " + reference ), "force_skip_cache" );
        return true;
    }


    /**
     * Uses a rescheduling callback, so error replies during polling may be retried.
     */
    private void queryPendingPayment( String queryCode ) {
        WalletSdk.getInstance( ).queryAccount( createCallback( true ), queryCode, null );
    }
    /**
     * With retry disabled the counter is reset first, so it reads 1 after every retry and the
     * limit of 20 is never reached; with retry enabled it grows by one for each retry.
     */
    private void queryPendingPaymentOnError( String queryCode ) {
        if ( !retryEnabled ) {
            retryCount = 0;
        }
        retryCount++;
        WalletSdk.getInstance( ).queryAccount( createCallback( true ), queryCode, null );
    }
    /**
     * Fills the shared holder and sets stateCode to 3 or 4 before posting the holder.
     */
    private void setPaymentResult( boolean success, ApiResponse purchaseResponse, ErrorUtils.ErrorInfo errorInfo ) {
        pendingResultHolder.error = errorInfo;
        pendingResultHolder.success = success;
        stateCode.setValue( success ? 3 : 4 );
        pendingResultHolder.purchaseResponse = purchaseResponse;

        pendingResult.setValue( pendingResultHolder );
    }
    private Matcher createCallback( boolean reschedule ) {
        // The flag decides whether an error reply may be retried in onPaymentComplete.
        return ( queryResult ) -> onPaymentComplete( reschedule, queryResult );
    }
    private void scheduleQueryWithDelay( String queryCode ) {
        if ( !viewModelCleared ) {
            // Set before posting, so a resumeQuery call during the one-second wait does not start
            // a second loop.
            queryInProgress = true;

            Handler handler = new Handler( Looper.getMainLooper( ) );
            Runnable runnable = ( ) -> queryPendingPayment( queryCode );
            handler.postDelayed( runnable, 1000L );
        }
    }

    private boolean retryEnabled = false;

    public void setRetryEnabled( boolean enabled ) {
        retryEnabled = enabled;
    }

    /**
     * Only the first call sends the payment request; later calls return the same LiveData without
     * sending it again.
     */
    public MutableLiveData <Boolean> getStartPurchaseState( ) {
        if ( startPurchaseState == null ) {
            startPurchaseState = new MutableLiveData <>( );
            startPurchase( );
        }
        return startPurchaseState;
    }

    public MutableLiveData <JSONObject> getQueryResult( ) {
        if ( queryResult == null ) {
            queryResult = new MutableLiveData <>( );
        }
        return queryResult;
    }
    /**
     * Marks the view model as cleared, so later polls and retries do nothing. After 50 ms it
     * passes a response built from the receipt (code 8194, with the receipt as payload and
     * description) through onPaymentComplete with rescheduling off.
     */
    public void startQuery( final String receipt ) {
        viewModelCleared = true;
        ApiResponse queryResult = new ApiResponse( "query", 8194, receipt );
        queryResult.setDescription( receipt );
        Handler handler = new Handler( Looper.getMainLooper( ) );
        Runnable runnable = ( ) -> runQuery( queryResult );
        handler.postDelayed( runnable, 50 );
    }
    /**
     * Restarts polling with the stored transaction id, but only when the view model is not cleared
     * and no poll is waiting.
     */
    void resumeQuery() {
        if ( !viewModelCleared && !queryInProgress ) {
            if ( transactionId != null && !transactionId.isEmpty( ) ) {
                scheduleQueryWithDelay( transactionId );
            } else {
                Log.e( "SettlePaymentViewModel", "Cannot continue querying, ID is missing." );
            }

        }
    }
    public MutableLiveData <String> getReferenceState( ) {
        if ( referenceState == null ) {
            referenceState = new MutableLiveData <>( );
        }
        return referenceState;
    }
    /**
     * Handles a pending reply. When the reply carries a URL, IQ_BILLING publishes it once to
     * purchaseUrlData, OPERATOR fetches it through httpGet, and any other type publishes it once
     * to queryResult. Polling then continues every second. Returns false while polling goes on and
     * true once a failure is published.
     */
    public boolean handleQueryResult( ApiResponse res ) {
        if ( !viewModelCleared ) {
            stateCode.setValue( 2 );
            PaymentAccount payment = paymentMethod;
            if ( transactionId.isEmpty( ) ) {
                // Only the first pending reply sets the id; later replies cannot replace it.
                transactionId = res.getId( );
            }
            if ( payment != null ) {
                String type = payment.getType( );
                if ( type != null ) {
                    if ( res.getUrl( ) != null && !res.getUrl( ).isEmpty( ) ) {
                        if ( "IQ_BILLING".equals( type ) ) {
                            if ( !urlShown ) {
                                urlShown = true;
                                getLoadingState( ).setValue( true );
                                try {
                                    queryPayload.put( "queryCode", res.getId( ) );
                                    queryPayload.put( "url", res.getUrl( ) );
                                    getPurchaseUrlData( ).setValue( queryPayload );

                                } catch ( Exception ex ) {
                                    Log.e( "SettlePaymentViewModel", " " + ex );
                                }
                            }
                        } else if ( "OPERATOR".equals( payment.getType( ) ) ) {
                            // Returns without scheduling a poll, because handleQueryCallback
                            // decides whether to poll or retry once the fetch replies.
                            httpGet( res.getUrl( ), res.getId( ) );
                            return false;
                        } else if ( !urlShown ) {
                            urlShown = true;
                            getLoadingState( ).setValue( true );
                            try {
                                queryPayload.put( "queryCode", res.getId( ) );
                                queryPayload.put( "url", res.getUrl( ) );
                                getQueryResult( ).setValue( queryPayload );
                            } catch ( Exception ex ) {
                                Log.e( "SettlePaymentViewModel", " ", ex );
                            }
                        }
                    }
                    // Reached for every payment type with a type set, with or without a URL, so
                    // polling continues until a settled reply arrives.
                    scheduleQueryWithDelay( transactionId );
                    return false;
                }
            }
            // Reached only when the payment method or its type is null; publishes a failure with
            // no error info.
            setPaymentResult( false, res, null );
            return true;
        }
        return false;
    }

    public MutableLiveData <Boolean> getLoadingState( ) {
        if ( loadingState == null ) {
            loadingState = new MutableLiveData <>( );
        }
        return loadingState;
    }

    @Override
    protected void onCleared( ) {
        // Stops any delayed poll or retry that is still posted from doing work once it runs.
        viewModelCleared = true;
        super.onCleared( );
    }

    public MutableLiveData <Integer> getStateCode( ) {
        if ( stateCode == null ) {
            stateCode = new MutableLiveData <>( );
        }
        return stateCode;
    }

    public MutableLiveData <PaymentResult> getPendingResultState( ) {
        if ( pendingResult == null ) {
            pendingResult = new MutableLiveData <>( );
        }
        return pendingResult;
    }

    public MutableLiveData <JSONObject> getPurchaseUrlData( ) {
        if ( purchaseUrlData == null ) {
            purchaseUrlData = new MutableLiveData <>( );
        }
        return purchaseUrlData;
    }
}

/*
 * Loads service alerts for observers through two LiveData streams: getAlerts carries the raw JSON
 * text, and getLoading shows whether a request is in flight. refresh serves alerts from a file
 * cache when the cached TIMESTAMP is recent enough, and otherwise fetches the alerts URL through
 * UrlTask. A parsed response is published, stamped with the current time and written back to the
 * cache. Empty responses schedule up to five delayed retries on the main looper. Once cancel or
 * onCleared sets the cancelled flag, refresh does nothing and the response handlers only clear the
 * loading flag.
 */
package alerts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.util.UrlTask;

import config.AppSettings;

import java.io.File;

import org.json.JSONObject;

import app.security.TimeProvider;

import app.api.WebServiceCache;

public class ServiceInfoViewModel extends ViewModel {
    private JSONObject alertsJson;
    /**
     * Set by cancel and onCleared and never set back to false, so it is a one-way stop.
     */
    private boolean cancelled;
    private MutableLiveData<String> alertsLiveData = null;
    private MutableLiveData<Boolean> loadingLiveData = null;
    /**
     * Counts delayed retries; it goes back to 0 only inside the two response handlers, under the
     * conditions each of them describes.
     */
    private int retryCount = 0;

    /**
     * Starts from the cache file, so getCachedAlerts has data before any request is made.
     */
    public ServiceInfoViewModel() {
        this.cancelled = false;
        this.alertsJson = null;
        JSONObject json = readCachedAlerts();
        if (json != null && this.alertsJson == null) {
            this.alertsJson = json;
        }
    }

    private JSONObject readCachedAlerts() {
        return WebServiceCache.getInstance().getJson(alertsCacheFile());
    }

    private File alertsCacheFile() {
        return WebServiceCache.getInstance().getFilePath("alerts.json");
    }

    /**
     * Handler for requests started by refresh. It clears the loading flag first. A non-empty
     * response resets the retry count even if the text is not valid JSON, publishes the raw text
     * and caches the parsed object with a TIMESTAMP added. A null or empty response schedules a
     * retry. Returns true only when the model is cancelled.
     */
    private boolean handleResponseResetRetries(String response) {
        getLoading().setValue(Boolean.FALSE);
        if (this.cancelled) {
            return true;
        }
        if (response != null && response.length() > 0) {
            this.retryCount = 0;
            JSONObject json = parseJson(response);
            if (json != null) {
                // Observers get the text exactly as received, without the TIMESTAMP added below;
                // alertsJson is the same object, so it does gain the TIMESTAMP.
                getAlerts().setValue(response);
                this.alertsJson = json;
                String time_stamp = TimeProvider.getInstance().getCurrentTimeString();
                try {
                    json.put("TIMESTAMP", time_stamp);
                } catch (Exception e) {
                    Log.e("ServiceInfoViewModel", "exception putting timestamp into json", e);
                }
                saveCache(json);
            } else {
                Log.e("ServiceInfoViewModel", "parse json failed!");
            }
            return false;
        }
        scheduleRetry();
        return false;
    }

    /**
     * Handler for retries. It matches the refresh handler, except that the retry count is reset
     * only when the response parses, so an unparsable response neither publishes anything nor
     * resets the count.
     */
    private boolean handleResponse(String response) {
        getLoading().setValue(Boolean.FALSE);
        if (this.cancelled) {
            return true;
        }
        if (response != null && response.length() > 0) {
            JSONObject json = parseJson(response);
            if (json != null) {
                getAlerts().setValue(response);
                this.alertsJson = json;
                String time_stamp = TimeProvider.getInstance().getCurrentTimeString();
                this.retryCount = 0;
                try {
                    json.put("TIMESTAMP", time_stamp);
                } catch (Exception e) {
                    Log.e("ServiceInfoViewModel", "exception putting timestamp into json", e);
                }
                saveCache(json);
            } else {
                Log.e("ServiceInfoViewModel", "parse json failed!");
            }
            return false;
        }
        scheduleRetry();
        return false;
    }

    /**
     * Posted to the main looper by scheduleRetry; its response goes to handleResponse, which may
     * schedule the next retry.
     */
    private void retryRequest() {
        this.retryCount++;
        getLoading().setValue(Boolean.TRUE);
        UrlTask task;
        task = new UrlTask(AppSettings.getInstance().getAlertsUrl(), response -> handleResponse(response));
        task.setCancelled(false);
        task.execute();
    }

    /**
     * Waits 10000 ms before each retry, while fewer than five have run. Starting from 0, the
     * retries raise the count to 1, then 2, and so on up to 5, and a failure at count 5 schedules
     * nothing more. A cancelled model schedules nothing.
     */
    private void scheduleRetry() {
        if (cancelled) {
            return;
        }
        if (this.retryCount < 5) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> retryRequest(), 10000L);
        }
    }

    /**
     * Returns null for null, empty or malformed text, and logs only the malformed case.
     */
    private JSONObject parseJson(String response) {
        if (response == null || response.isEmpty()) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (Exception e) {
            Log.e("ServiceInfoViewModel", "Couldn't parse data as JSON");
        }
        return json;
    }

    private void saveCache(JSONObject jsonObject) {
        WebServiceCache.getInstance().putJson(alertsCacheFile(), jsonObject);
    }

    public MutableLiveData<String> getAlerts() {
        if (this.alertsLiveData == null) {
            this.alertsLiveData = new MutableLiveData<>();
        }
        return this.alertsLiveData;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Uses the in-memory copy when there is one; while that copy stays null, each call reads the
     * cache file again.
     */
    public JSONObject getCachedAlerts() {
        if (this.alertsJson == null) {
            JSONObject json = readCachedAlerts();
            if (json != null) {
                this.alertsJson = json;
            }
        }
        return this.alertsJson;
    }

    public void initialize(Context context) {
        UrlTask.initClient(context);
    }

    /**
     * synchronized so that, for concurrent callers, the in-flight check and the setting of the
     * loading flag happen together.
     */
    public synchronized void refresh(boolean isSocialService) {
        if (this.cancelled) {
            return;
        }
        MutableLiveData<Boolean> loading_data = getLoading();
        Boolean is_loading = loading_data.getValue();
        // While a request is in flight, the current alerts value is set again so observers receive
        // it once more, and no second request is started.
        if (is_loading != null && is_loading.booleanValue()) {
            MutableLiveData<String> alerts_data = getAlerts();
            String alerts = alerts_data.getValue();
            MutableLiveData<String> alerts_data2 = getAlerts();
            alerts_data2.setValue(alerts);
            return;
        }
        getLoading().setValue(Boolean.TRUE);
        JSONObject previous_json = readCachedAlerts();
        if (previous_json != null) {
            String timeStr = previous_json.optString("TIMESTAMP");
            TimeProvider time_provider = TimeProvider.getInstance();
            long timestamp = time_provider.parseTime(timeStr);
            TimeProvider time_provider2 = TimeProvider.getInstance();
            // Math.abs makes a timestamp in the future count by its distance as well. For example,
            // a cache stamped 60000 ms ago is served when the flag is false (under 300000) but
            // fetched again when the flag is true (not under 20000).
            long time_to_last_update = Math.abs(time_provider2.getCurrentTime() - timestamp);
            // The flag narrows how old the cached alerts may be before a new request is made.
            if (isSocialService) {
                if (Math.abs(time_to_last_update) < 20000) {
                    this.alertsJson = previous_json;
                    String alerts_str = previous_json.toString();
                    getAlerts().setValue(alerts_str);
                    getLoading().setValue(Boolean.FALSE);
                    return;
                }
            } else if (Math.abs(time_to_last_update) < 300000) {
                this.alertsJson = previous_json;
                String alerts_str = previous_json.toString();
                getAlerts().setValue(alerts_str);
                getLoading().setValue(Boolean.FALSE);
                return;
            }
        }
        // Fetches fresh alerts; the loading flag stays TRUE until handleResponseResetRetries
        // clears it.
        UrlTask task = new UrlTask(AppSettings.getInstance().getAlertsUrl(), response -> handleResponseResetRetries(response));
        task.setCancelled(false);
        task.execute();
    }

    /**
     * Created lazily with the value FALSE, so the first refresh sees that no request is in flight.
     */
    public MutableLiveData<Boolean> getLoading() {
        if (this.loadingLiveData == null) {
            this.loadingLiveData = new MutableLiveData<>();
            this.loadingLiveData.setValue(Boolean.FALSE);
        }
        return this.loadingLiveData;
    }

    @Override
    protected void onCleared() {
        // Responses that arrive after this point only clear the loading flag and schedule no
        // retry.
        this.cancelled = true;
        super.onCleared();
    }
}

/*
 * Runs HTTP GET and POST requests over HttpURLConnection and reports each outcome as a list of
 * strings: "ok" followed by the response body on status 200, or a single "fail" or "cancel". The
 * public get and postJson calls build a request map and pass it to executeWithRetry. That method
 * resets the per-call error state and calls doGet or doPost. When an attempt throws, it retries
 * after a delay with a changed connect timeout. The injected ActionCallback is polled before each
 * connection and before each retry, so a caller can stop the work. The last status code, error
 * message and exception stay in fields for the caller to read after a call returns.
 */
package app.security;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.ActionCallback;

public class HttpClient implements ActionCallback {

    /**
     * Connect timeout in milliseconds. executeWithRetry raises the read timeout to this value when
     * it is larger, so with the defaults both are 70000 ms.
     */
    private int connectTimeout = 70000;
    private int readTimeout = 60000;
    private int lastResponseCode = 0;
    private String errorMessage = null;
    private String userAgent = null;
    private boolean aborted = false;
    /**
     * Number of extra attempts after a thrown exception; with 2, a request is tried at most three
     * times. A non-200 status throws nothing and is not retried.
     */
    private int maxRetries = 2;
    private Exception lastException = null;
    /**
     * When true, the connect timeout starts at 20000 ms, and socket timeouts or unknown hosts no
     * longer abort the retry loop.
     */
    private boolean useLongTimeout = false;
    /**
     * Only doGet reads the cache fields; POST requests never use the cache.
     */
    public boolean cacheEnabled = false;
    public String cacheControl = "";

    private ActionCallback cancelChecker;

    public HttpClient(ActionCallback checker) {
        cancelChecker = checker;
    }

    /**
     * Copies input to output in 1024-byte chunks until end of stream, then closes both streams
     * even when a read or write fails.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {

        try {
            byte[] buffer = new byte[1024]; // or other buffer size
            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    private List<String> doGet(String url, int connectionTimeout, int readTimeout) throws IOException {
        List<String> list = new ArrayList();
        new StringBuilder().append("HTTP GET ").append(url);
        // openConnection does not contact the server yet, so a cancellation found here costs no
        // network traffic.
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        if (isCancelled()) {
            httpURLConnection.disconnect();
            list.add("cancel");
            return list;
        } else if (httpURLConnection == null) {
            list.add("fail");
            return list;
        }
        String responseBody = null;
        try {
            if (userAgent != null && !userAgent.isEmpty()) {
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
            }
            httpURLConnection.setReadTimeout(readTimeout);
            httpURLConnection.setConnectTimeout(connectionTimeout);
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setUseCaches(cacheEnabled);
            // Two Cache-Control headers may be sent: max-stale=54000 (15 hours) or no-cache, plus
            // any extra cacheControl value. addRequestProperty appends rather than replaces.
            httpURLConnection.addRequestProperty("Cache-Control", cacheEnabled ? "max-stale=54000" : "no-cache");
            if (!this.cacheControl.isEmpty()) {
                httpURLConnection.addRequestProperty("Cache-Control", this.cacheControl);
            }
            // getResponseCode performs the request. An IOException here propagates to
            // executeWithRetry, which decides whether to retry.
            this.lastResponseCode = httpURLConnection.getResponseCode();
            // With cacheControl "only-if-cached", a cache miss gives a non-200 status and yields "fail".
            if (this.lastResponseCode == 200) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                this.copyStream(bufferedInputStream, byteArrayOutputStream);
                list.add("ok");
                // The body is decoded with the platform default charset.
                responseBody = byteArrayOutputStream.toString();
                list.add(responseBody);
            }
        }
        finally {
            httpURLConnection.disconnect();
        }
        // responseBody is set only on status 200, so any other status yields the single entry
        // "fail" while lastResponseCode keeps that status.
        if (responseBody == null) {
            list.add("fail");
        }
        return list;
    }

    private List<String> doPost(String url, String body, String contentType, int connectionTimeout, int readTimeout) throws IOException {

        List<String> response = new ArrayList();
        String builder = "Request: HTTP POST URL:" + url;
        logRequestBody(body);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (isCancelled()) {
            connection.disconnect();
            response.add("cancel");
            return response;
        }
        if (connection == null) {
            response.add("fail");
            return response;
        }
        String responseBody = null;
        try {
            if (this.userAgent != null && !this.userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", this.userAgent);
            }
            connection.setInstanceFollowRedirects(true);
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectionTimeout);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The fixed length uses the same default-charset encoding as the write below, so the
            // declared length matches the bytes sent. A null body throws here and is handled as a
            // failed attempt.
            connection.setFixedLengthStreamingMode(body.getBytes().length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setUseCaches(false);
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(body.getBytes());
            outputStream.flush();
            // Only status 200 produces a body; other statuses fall through to "fail" below.
            this.lastResponseCode = connection.getResponseCode();

            if (this.lastResponseCode == 200) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                OutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                this.copyStream(bufferedInputStream, byteArrayOutputStream);
                response.add("ok");
                responseBody = byteArrayOutputStream.toString();
                response.add(responseBody);
            }
        }
        finally {
            connection.disconnect();
        }
        if (responseBody == null) {
            response.add("fail");
        }
        return response;
    }

    private void logRequestBody(String body) {}

    /**
     * Wraps the POST parameters in the same map format that get uses, so executeWithRetry handles
     * both methods.
     */
    private List<String> postBody(String url, String body, String contentType) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url", url);
        hashMap.put("body", body);
        hashMap.put("type", "POST");
        hashMap.put("content_type", contentType);
        return this.executeWithRetry(hashMap);
    }

    /**
     * Synchronized, so one HttpClient runs one request at a time and the shared status fields
     * describe that request.
     */
    private synchronized List<String> executeWithRetry(HashMap<String, String> request) {
        int retryDelay = 2000;

        // Per-call state is cleared here, so a call to abort made before the request starts has no
        // effect.
        this.lastException = null;
        this.errorMessage = null;
        this.aborted = false;
        int connectTimeoutMs = this.connectTimeout;
        int readTimeoutMs = this.readTimeout;
        // Example with the defaults: connect 70000 is larger than read 60000, so both become
        // 70000. setLongTimeout(true) then lowers only the connect timeout, to 20000.
        if (connectTimeoutMs > readTimeoutMs) {
            readTimeoutMs = connectTimeoutMs;
        }
        if (this.useLongTimeout) {
            connectTimeoutMs = 20000;
        }
        List<String> list = null;
        boolean succeeded = false;
        boolean retrying = false;

        int retries = 0;
        while (true) {
            // Only reached after a caught exception, since retrying is set only in the catch
            // block.
            if (retrying) {
                if (this.isCancelled()) {
                    if (list == null) {
                        list = new ArrayList();
                        list.add("cancel");
                    }
                    return list;
                }

                new StringBuilder().append("Running retry with delay :").append(retryDelay).append(" timeout is :").append(connectTimeoutMs);
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ex) {
                    Log.w("SimpleHttpClient", "InterruptedException:" + ex.getLocalizedMessage());
                    this.errorMessage = ex.getLocalizedMessage();
                    // An interrupted sleep ends the loop. list is still null then, so the result
                    // is "fail".
                    break;
                }
            }
            try {
                if (request.get("type").equals("POST")) {
                    list = this.doPost(request.get("url"), request.get("body"), request.get("content_type"), connectTimeoutMs, readTimeoutMs);
                    succeeded = true;
                } else if (request.get("type").equals("GET")) {
                    list = this.doGet(request.get("url"), connectTimeoutMs, readTimeoutMs);
                    succeeded = true;
                }
            } catch (Exception e) {
                this.lastException = e;
                // Exceptions are matched by exact class, so subclasses do not count. For example,
                // SocketTimeoutException does not match the InterruptedIOException test below.
                if (e.getClass() == FileNotFoundException.class) {
                    Log.e("SimpleHttpClient", "FilenotFoundException from connection, aborting");
                    this.aborted = true;
                }

                if ((e.getClass() == SocketTimeoutException.class ||
                        e.getClass() == UnknownHostException.class) &&
                        !this.useLongTimeout) {
                    Log.e(
                            "SimpleHttpClient",
                            e.getClass() == SocketTimeoutException.class ?
                                    "SocketTimeoutException" :
                                    e.getClass() == UnknownHostException.class ?
                                            "UnknownHostException" :
                                            ""
                    );
                    Log.e("SimpleHttpClient", "TimeoutException from connection, aborting");
                    this.aborted = true;
                }
                if (e.getClass() == InterruptedIOException.class) {
                    Log.e("SimpleHttpClient", "Interrupted");
                    this.aborted = true;
                }
                Log.w("SimpleHttpClient", "Exception class: " + e.getClass() + " message: " + e.getLocalizedMessage());
                Log.w("SimpleHttpClient", "Connection status:" + this.lastResponseCode);
                this.errorMessage = e.getLocalizedMessage();
                int code = this.lastResponseCode;
                // Example with defaults and no status received (code 0): a 1000 ms delay, and the
                // connect timeout goes from 70000 to 80000. With status 500: a 5000 ms delay and
                // 70000 to 90000. With 503: a 5000 ms delay and the connect timeout set to 20000.
                retryDelay = 5000;
                if (code > 0) {
                    if (code == 404 || code == 408 || code == 502 || code == 503 || code == 504) {
                        connectTimeoutMs = 20000;
                    } else {
                        connectTimeoutMs += 20000;
                    }
                } else {
                    retryDelay = 1000;
                    connectTimeoutMs += 10000;
                }

                retries ++;
                succeeded = false;
                retrying = true;
            }

            // The loop ends when an attempt returned without throwing, when retries exceed
            // maxRetries, when an abort flag was set, or when the caller has cancelled.
            if (retries <= this.maxRetries && !this.aborted && !succeeded) {
                if (this.isCancelled()) {
                    break;
                }
                continue;
            }
            break;
        }
        // A null list here means no attempt returned normally.
        if (list == null) {
            list = new ArrayList();
            list.add("fail");
        }
        return list;
    }

    @Override
    public boolean isCancelled() {
        if (cancelChecker != null) {
            return cancelChecker.isCancelled();
        }
        return false;
    }

    /**
     * Stops further retries at the next loop check of a running executeWithRetry.
     */
    public void abort() {
        this.aborted = true;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public Exception getLastException() {
        return this.lastException;
    }

    public int getResponseCode() {
        return this.lastResponseCode;
    }

    /**
     * Returns ["ok", body], ["fail"] or ["cancel"] for a GET of url.
     */
    public List<String> get(String url) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url", url);
        hashMap.put("type", "GET");
        return this.executeWithRetry(hashMap);
    }

    public List<String> postJson(String url, String body) {
        return this.postBody(url, body, "application/json; charset=utf-8");
    }

    /**
     * Affects later requests only; the read timeout stays at its default unless this value is
     * larger.
     */
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public void setMaxRetries(int retries) {
        this.maxRetries = retries;
    }

    public void setUseCache(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public void setLongTimeout(boolean enabled) {
        this.useLongTimeout = enabled;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Installs a process-wide HttpResponseCache of 10485760 bytes (10 MiB) in the app cache
     * directory. GET requests use it only when cacheEnabled is set. A failure is only logged, and
     * requests then run without a cache.
     */
    public static void installResponseCache(Context context) {
        try {
            File cacheLocation = context.getCacheDir();
            HttpResponseCache.install(cacheLocation, 10485760L);
        } catch (final IOException ex) {
            Log.e("SimpleHttpClient", "Exception installing cache!", ex);
        }
    }

}

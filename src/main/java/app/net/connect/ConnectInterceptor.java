/*
 * Opens a network stream for each request passing through the chain, then hands control to the
 * next interceptor. GET requests skip extensive health checks; every other method asks for them.
 */
package app.net.connect;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

public final class ConnectInterceptor implements Interceptor {
    public final OkHttpClient client;

    public ConnectInterceptor(OkHttpClient client){
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request request = realChain.request();
        StreamAllocation allocation = realChain.streamAllocation();

        // The comparison is case-sensitive, so any method other than exactly "GET" (for example
        // "POST" or "get") requests extensive health checks.
        boolean doExtensiveHealthChecks = !request.method().equals("GET");

        // Java evaluates arguments left to right, so allocation.connection() is read only after
        // newStream has run.
        return realChain.proceed(request, allocation, allocation.newStream(client, chain, doExtensiveHealthChecks), allocation.connection());
    }
}

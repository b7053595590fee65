/*
 * Executes HTTP requests synchronously for a connection configuration, applying a per-base-URL
 * rate limit, basic authentication, cache suppression and per-configuration timeouts. Two shared
 * OkHttp clients are built by init, which must run before any call: one plain and one that adds
 * the gzip request interceptor. Each call derives a short-lived client from one of them. All
 * makeCall overloads and makeCompressedCall end in the four-argument makeCall.
 */
package com.elnoza.io.http;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpConnectionManager {

    public static int METHOD_DELETE = 0;
    public static int METHOD_GET = 1;
    public static int METHOD_HEAD = 2;
    public static int METHOD_MOVE = 3;
    public static int METHOD_PATCH = 4;
    public static int METHOD_POST = 5;
    public static int METHOD_PROPPATCH = 6;
    public static int METHOD_PUT = 7;
    public static int METHOD_REPORT = 8;
    /**
     * Indexed by the METHOD_* constants, for example METHODS[METHOD_POST] is "POST".
     */
    public static String[] METHODS = {"DELETE", "GET", "HEAD", "MOVE", "PATCH",  "POST", "PROPPATCH", "PUT", "REPORT"};

    /**
     * Stay null until init runs, and makeCall dereferences them, so init must come first.
     */
    private static OkHttpClient client;
    private static OkHttpClient compressingClient;

    public static void init(){
        client = new OkHttpClient.Builder().
                connectTimeout(1000, TimeUnit.MILLISECONDS).
                readTimeout(0, TimeUnit.MILLISECONDS).
                writeTimeout(0, TimeUnit.MILLISECONDS).
                build();

        compressingClient = new OkHttpClient.Builder().
                connectTimeout(1000, TimeUnit.MILLISECONDS).
                readTimeout(0, TimeUnit.MILLISECONDS).
                writeTimeout(0, TimeUnit.MILLISECONDS).
                addInterceptor(new GzipRequestInterceptor()).
                build();


        // Dispatcher caps apply to calls queued asynchronously; makeCall uses execute, which these
        // limits do not hold back.
        client.dispatcher().setMaxRequests(0x100);
        client.dispatcher().setMaxRequestsPerHost(64);
        compressingClient.dispatcher().setMaxRequests(0x40);
        compressingClient.dispatcher().setMaxRequestsPerHost(8);
    }

    /**
     * Maps a configuration's base URL to the time in milliseconds recorded for its latest
     * rate-limited call.
     */
    private static ConcurrentHashMap<String, Long> lastAccessMap = new ConcurrentHashMap<>();

    public static Response makeCall(AbstractHTTPConnectionConfigurable connectionConfig, Request request) throws IOException {
        return makeCall(connectionConfig, request, false, null);
    }

    public static Response makeCompressedCall(AbstractHTTPConnectionConfigurable connectionConfig, Request request)
            throws IOException {
        return makeCall(connectionConfig, request, true, null);
    }

    public static Response makeCall(AbstractHTTPConnectionConfigurable connectionConfig, Request request, boolean compressCall) throws IOException {
        return makeCall(connectionConfig, request, compressCall, null);
    }

    public static Response makeCall(AbstractHTTPConnectionConfigurable connectionConfig, Request request, boolean compressCall, CookieJar cookieJar) throws IOException {

        // rate limit: wait until at least rateLimit milliseconds have passed since the last call to the same base url
        int rateLimit = connectionConfig.getRateLimit();
        if (rateLimit > 0) {
            // The lock is held while sleeping, so rate-limited calls are serialized across all
            // base URLs, not only the one being throttled.
            synchronized (lastAccessMap) {
                Long lastAccess = lastAccessMap.get(connectionConfig.getBaseURL());
                long currentTime = System.currentTimeMillis();
                if (lastAccess != null) {
                    long nextTime = lastAccess + rateLimit;
                    // Example: rateLimit 500, last access 1000, now 1200, so nextTime is 1500 and
                    // the thread sleeps 300 ms. The loop re-reads the clock because an interrupted
                    // sleep is swallowed and may return early.
                    while (currentTime < nextTime) {
                        try {
                            Thread.sleep(nextTime - currentTime);
                        } catch (InterruptedException e) {
                            // noop
                        }
                        currentTime = System.currentTimeMillis();
                    }
                }
                // Stores the time after any wait, so the next call is spaced from when this one
                // was allowed to proceed.
                lastAccessMap.put(connectionConfig.getBaseURL(), currentTime);
            }
        }

        // Headers are added to a copy, so the caller's request object is left unchanged.
        Request.Builder requestBuilder = request.newBuilder();

        if (connectionConfig.getAuthenticationMethod() == AbstractHTTPConnectionConfigurable.AUTHENTICATION_BASIC) {
            requestBuilder.header("Authorization", Credentials.basic(connectionConfig.getUser(), connectionConfig.getPassword()));
        }

        if (!connectionConfig.isCacheEnabled()) {
            // With caching disabled, the request asks for no cached response, no storing and no
            // transformation.
            CacheControl.Builder cacheControlBuilder = new CacheControl.Builder().noCache().noStore().noTransform();
            requestBuilder.cacheControl(cacheControlBuilder.build());
        }

        request = requestBuilder.build();

        // create call
        OkHttpClient.Builder clientBuilder;
        if (compressCall) {
            // newBuilder shares the connection pool and dispatcher of the base client, so per-call
            // settings do not affect the shared client.
            clientBuilder = compressingClient.newBuilder();
        } else {
            clientBuilder = client.newBuilder();
        }
        if (cookieJar != null) {
            clientBuilder.cookieJar(cookieJar);
        }
        // Timeouts from the configuration are in seconds and override the millisecond values set
        // in init.
        clientBuilder.connectTimeout(connectionConfig.getConnectTimeout(), TimeUnit.SECONDS);
        clientBuilder.readTimeout(connectionConfig.getResponseTimeout(), TimeUnit.SECONDS);

        // Synchronous; the caller owns the returned Response and must close it.
        return clientBuilder.build().newCall(request).execute();
    }

}

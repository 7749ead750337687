/*
 * Each doX method picks a request type and passes it to execute, which runs on a new thread. There
 * the URL is built, the timeout applied, the body attached for methods that carry one, the request
 * sent, any session cookie stored, and the outcome handed to deliver for a main-thread callback.
 * The session id is static and volatile, so one reply's session serves every instance and thread.
 * Cookie management is off in the client, and the session travels only as the sid query parameter.
 */
package com.bratara.MTSafe.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HeaderElement;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends one request per call on its own thread and reports once, on the main thread:
 * (body, true) for HTTP 200 and ("BAD", false) for anything else. A String body is sent as raw
 * JSON; a Map as one JSON object of its entries. When isAddSID is true and the server has handed
 * out a session (cookie ASP.NET_SessionId), "sid=<id>" is added to the query.
 */
public class HTTPRemote {

    public interface CallbackListener {
        void callBack(String result, boolean valid) throws JSONException;
    }

    private static final String SESSION_COOKIE = "ASP.NET_SessionId";
    /**
     * The last session id any reply handed out, shared by all clients of the process.
     */
    private static volatile String sSessionId = null;

    /**
     * Milliseconds, used for connect, socket read and waiting for a pooled connection alike. It is
     * read when each request starts, so setTimeout affects only later requests.
     */
    private int mTimeout = 15000;
    private final HttpClient mHttpClient;

    public HTTPRemote() {
        // Plain http only: this keeps HttpClient away from its SSL classes, whose older copies on the
        // Android platform lack members HttpClient 4.5 uses.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        // One pooled client per instance; requests from overlapping threads share its connection
        // pool.
        mHttpClient = HttpClientBuilder.create().setConnectionManager(manager)
                .disableCookieManagement().build();
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    public void doGet(String url, Boolean isAddSID, CallbackListener listener) {
        execute(new HttpGet(), url, isAddSID, null, listener);
    }

    public void doDelete(String url, Boolean isAddSID, CallbackListener listener) {
        execute(new HttpDelete(), url, isAddSID, null, listener);
    }

    /**
     * Unlike the overload without params, this one sends the map as a JSON body on DELETE.
     */
    public void doDelete(String url, Boolean isAddSID, Map<String, String> params, CallbackListener listener) {
        execute(new HttpDeleteWithBody(), url, isAddSID, toJson(params), listener);
    }

    public void doPut(String url, Boolean isAddSID, String content, CallbackListener listener) {
        execute(new HttpPut(), url, isAddSID, content, listener);
    }

    public void doPut(String url, Boolean isAddSID, Map<String, String> params, CallbackListener listener) {
        execute(new HttpPut(), url, isAddSID, toJson(params), listener);
    }

    public void doPost(String url, Boolean isAddSID, String content, CallbackListener listener) {
        execute(new HttpPost(), url, isAddSID, content, listener);
    }

    public void doPost(String url, Boolean isAddSID, Map<String, String> params, CallbackListener listener) {
        execute(new HttpPost(), url, isAddSID, toJson(params), listener);
    }

    private static String toJson(Map<String, String> params) {
        // A null map becomes an empty body rather than the JSON text null; an empty map becomes
        // {}.
        return params == null ? "" : new Gson().toJson(params);
    }

    private void execute(final HttpRequestBase request, final String url, final Boolean isAddSID,
                         final String body, final CallbackListener listener) {
        new Thread() {
            @Override
            public void run() {
                String result = "BAD";
                boolean valid = false;
                try {
                    String target = url;
                    // Read once into a local, so the null check and the append see the same value
                    // even if another thread's reply replaces it in between.
                    String sid = sSessionId;
                    if (Boolean.TRUE.equals(isAddSID) && sid != null) {
                        target = target + (target.indexOf('?') >= 0 ? "&" : "?") + "sid="
                                + URLEncoder.encode(sid, "UTF-8");
                    }
                    // A malformed URL throws IllegalArgumentException here, and the catch below
                    // turns it into a ("BAD", false) result.
                    request.setURI(java.net.URI.create(target));
                    request.setConfig(RequestConfig.custom().setConnectTimeout(mTimeout)
                            .setSocketTimeout(mTimeout).setConnectionRequestTimeout(mTimeout).build());
                    if (request instanceof HttpEntityEnclosingRequestBase) {
                        ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(
                                body == null ? "" : body, ContentType.APPLICATION_JSON));
                    }
                    HttpResponse response = mHttpClient.execute(request);
                    // Runs before the status check, so even a non-200 reply can replace the stored
                    // session.
                    keepSession(response);
                    String text = response.getEntity() == null ? ""
                            : EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Only exactly 200 counts. A 201 or 204 also yields ("BAD", false), and its
                    // body is discarded.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        result = text;
                        valid = true;
                    }
                } catch (Exception | LinkageError e) {
                    // LinkageError: on a connect timeout HttpClient builds a ConnectTimeoutException
                    // through a constructor the platform's older copy of that class lacks.
                    e.printStackTrace();
                }
                // Reached on every path, so each call that has a listener gets exactly one
                // callback.
                deliver(listener, result, valid);
            }
        }.start();
    }

    private static void keepSession(HttpResponse response) {
        for (Header header : response.getHeaders("Set-Cookie")) {
            for (HeaderElement element : header.getElements()) {
                // The name is compared ignoring case. An empty or missing value keeps the previous
                // session, and when several cookies match, the last one wins.
                if (SESSION_COOKIE.equalsIgnoreCase(element.getName()) && element.getValue() != null
                        && !element.getValue().equals("")) {
                    sSessionId = element.getValue();
                }
            }
        }
    }

    private static void deliver(final CallbackListener listener, final String result, final boolean valid) {
        if (listener == null) {
            return;
        }
        // A new main-looper Handler for each delivery, so the callback runs on the UI thread
        // whichever thread finished the request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.callBack(result, valid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * HttpDelete carries no body; the Map overload of doDelete needs one.
     */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        @Override
        public String getMethod() {
            return "DELETE";
        }
    }
}

/*
 * Sends form posts and multipart uploads through one shared OkHttp client and reports back on the
 * main thread. Both postAsyn variants build a request and pass it to deliver. deliver calls
 * onBefore on the calling thread and queues the call. When the call completes, it posts either
 * onResponse or onError, each followed by onAfter, to a handler on the main looper. Non-2xx
 * responses and body read failures take the error path through sendFailed.
 */
package com.lenovo.expressbrother.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求：异步POST表单或上传文件，回调都在主线程
 */
public class OkHttpClientManager {
    /**
     * One client for all requests. Its timeouts are set in the static block when the class loads,
     * so they apply to every call.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callers can update views inside their callbacks.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * 异步POST表单
     */
    public static void postAsyn(String url, ResultCallback<String> callback, Map<String, String> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as an empty string. Entries are added in the map's iteration
            // order, which for a SortedMap is key order.
            builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        deliver(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    /**
     * 异步上传文件，同时提交参数
     */
    public static void postAsyn(String url, ResultCallback<String> callback, File[] files, String[] fileKeys, Param... params) throws IOException {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Param param : params) {
            builder.addFormDataPart(param.key, param.value == null ? "" : param.value);
        }
        for (int i = 0; i < files.length; i++) {
            // files and fileKeys are paired by index, so fileKeys needs at least files.length
            // entries. Each file is sent under its own name with the generic octet-stream type.
            builder.addFormDataPart(fileKeys[i], files[i].getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), files[i]));
        }
        deliver(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    private static void deliver(final Request request, final ResultCallback<String> callback) {
        // Runs synchronously before queuing. The activities call postAsyn on the main thread, so
        // their onBefore can show a dialog.
        callback.onBefore();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                sendFailed(failed, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // A non-2xx status becomes an IOException such as "HTTP 500". The catch below
                    // sends it through the same error path as a network failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read fully on the background thread, and only the resulting
                    // string crosses to the main thread.
                    final String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                            // onAfter runs in the same runnable, right after onResponse, so the
                            // order of the two calls is fixed.
                            callback.onAfter();
                        }
                    });
                } catch (IOException e) {
                    // Reports the original request, since no failed request object is available
                    // here.
                    sendFailed(request, e, callback);
                }
            }
        });
    }

    private static void sendFailed(final Request request, final Exception e, final ResultCallback<String> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
                callback.onAfter();
            }
        });
    }

    /**
     * onBefore and onAfter are optional no-ops, while onError and onResponse must be implemented.
     * The shown methods use it only with String results.
     */
    public static abstract class ResultCallback<T> {
        //请求之前
        public void onBefore() {
        }

        //请求成功或者失败之后
        public void onAfter() {
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }

    /**
     * One text field of a multipart upload. A null value is sent as an empty string.
     */
    public static class Param {
        String key;
        String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}

/*
 * Stand-in for okhttputils' PostRequest: a form POST sent asynchronously by OkHttp,
 * its body (or its error, an error status included) handed to the StringCallback on the main thread.
 */
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Collects form fields and timeouts, then sends one POST on OkHttp's own threads and posts the
 * body, or an error, to the main looper; a non-2xx answer goes to onError with its status, and its
 * body is dropped.
 */
public class PostRequest {
    private final String url;
    private final OkHttpClient.Builder client;
    private final FormBody.Builder form = new FormBody.Builder();

    public PostRequest(String url, OkHttpClient client) {
        this.url = url;
        this.client = client.newBuilder();
    }

    public PostRequest params(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public PostRequest connTimeOut(long millis) {
        client.connectTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public PostRequest readTimeOut(long millis) {
        client.readTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public PostRequest writeTimeOut(long millis) {
        client.writeTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public void execute(final StringCallback callback) {
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response answer = response) {
                    String body = answer.body().string();
                    deliver(callback, body, answer.isSuccessful() ? null : new IOException("HTTP " + answer.code()));
                } catch (IOException e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    private static void deliver(final StringCallback callback, final String body, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}

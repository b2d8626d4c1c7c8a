/*
 * Stand-in for okhttputils' OkHttpUtils (no registry here serves that library):
 * the entry point ApiClient calls, handing the work on to OkHttp.
 */
package com.lzy.okhttputils;

import com.lzy.okhttputils.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static PostRequest post(String url) {
        return new PostRequest(url, client);
    }
}

/*
 * Builds signed, encrypted POST requests for the SDK backend. sendRequest collects the common
 * parameters in a sorted TreeMap, records the username and token both on this singleton and in
 * UserSession, then calls post. post passes the map to buildEncryptedData, which adds a time
 * entry, signs the joined values plus the token, and encrypts and encodes the resulting query
 * string. The server receives only that string, as the single data parameter.
 */
package com.quavizo.sdk.network;

import android.text.TextUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;
import com.quavizo.sdk.ApiConfig;
import com.quavizo.sdk.callback.DataCallBack;
import com.quavizo.sdk.model.UserSession;
import com.quavizo.sdk.utils.EncodeUtils;
import com.quavizo.sdk.utils.SignUtils;
import com.quavizo.sdk.utils.crypto.CryptoUtils;
import com.quavizo.sdk.utils.logger.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ApiClient {
    public String username;
    public String token;

    private ApiClient() {
    }

    private static volatile ApiClient instance;

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance before they skip the lock.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public void sendRequest(String tgid, String pf,
                            int pid, String appkey, String username, String token, final StringCallback callback) {
        // 参数
        Map<String, String> params = new TreeMap<>();
        //通用参数
        params.put("client_type", "android");
        // The TreeMap keeps keys in dictionary order, and both the signed value string and the
        // query string depend on that order.
        params.put("pf", pf);
        params.put("pid", String.valueOf(pid));
        params.put("tgid", tgid);
        // appkey is left out completely when null or empty, so it then has no part in the
        // signature.
        if (!TextUtils.isEmpty(appkey)) {
            params.put("appkey", appkey);
        }
        this.username = username;
        this.token = token;
        UserSession.getInstance().setUsername(username);
        // The username is also passed as post's key argument, so it becomes the encryption key.
        UserSession.getInstance().setToken(token);
        // 网络请求
        post(ApiConfig.initPath, //接口地址
                params,//参数列表
                username, token,//用户名，token
                callback,
                null
        );
    }


    /**
     * 拼接加密参数的字符串
     * <p>
     * 参数列表按字典对key进行排序
     * time:时间戳
     * sign:签名
     * params:数据参数列表
     *
     * @param params 数据参数
     * @param key    加密key
     * @param token  签名时追加的token
     */
    private String buildEncryptedData(Map<String, String> params, String key, String token) {
        if (params != null) {
            // Seconds since the epoch, added to the caller's own map so it also lands in the query
            // string. Example: keys appkey, client_type, pf, pid, tgid and time are visited in
            // that order, so the signed text is their values joined with no separators, followed
            // by the token.
            params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        }
        String signStr = concatValues(params) + token;
        Logger.log("before sign:" + concatValues(params));
        String sign = SignUtils.sign(signStr);
        Logger.log("after sign:" + sign);
        // The sign pair is appended after the sorted pairs and is not itself part of the signed
        // text.
        String data = buildQueryString(params) + "&sign=" + sign;
        Logger.log("before encrypt:" + data);
        return EncodeUtils.encode(CryptoUtils.encrypt(key, data).getBytes());
    }

    /*网络请求*/
    private void post(final String url,
                      Map<String, String> params,
                      String key, String token,
                      final StringCallback callback,
                      final DataCallBack datacallback) {

        PostRequest postRequest = OkHttpUtils.post(ApiConfig.baseUrl + url);

        // Built only for logging, before the time entry is added.
        JSONObject jsonObject = new JSONObject(params);
        Logger.log("json-->" + jsonObject.toString());

        String data = buildEncryptedData(params, key, token);

        Map<String, String> newParams = new TreeMap<>();
        newParams.put("data", data);
        if (datacallback != null) {
            // Receives the encrypted string before the request is sent.
            datacallback.onData(data);
        }

        Logger.log("after encrypt:" + data);
        postRequest.params(newParams);

        postRequest.connTimeOut(20000).readTimeOut(20000).writeTimeOut(600000).execute(callback);

    }

    // 拼接get方法的字符串
    private String buildQueryString(Map<String, String> params) {
        Iterator<String> iterator;
        String queryString = "";
        for (iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            queryString += key + "=" + params.get(key) + "&";
        }
        // Drops the trailing "&". This needs at least one entry, which the time entry provides
        // when called from buildEncryptedData.
        return queryString.substring(0, queryString.length() - 1);
    }

    // 参数列表value拼接
    private String concatValues(Map<String, String> params) {
        String values = "";
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            // Joins only the values, with no keys or separators, in key order.
            values += params.get(iterator.next());
        }
        return values;
    }


}

/*
 * Checks the POST that ApiClient builds: a single data field holding, after URL decoding and two
 * Base64 layers, AES cipher text keyed by the username, whose plain text lists the parameters in a
 * fixed order with a time and an MD5 sign.
 */
package com.quavizo.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lzy.okhttputils.callback.StringCallback;
import com.quavizo.sdk.ApiConfig;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void sendRequestPostsSignedEncryptedData() throws Exception {
        MockWebServer backEnd = new MockWebServer();
        backEnd.start();
        // Must be set before sendRequest builds the URL.
        ApiConfig.baseUrl = backEnd.url("/").toString();
        // Empty callbacks: the test reads the request from the server side instead.
        ApiClient.getInstance().sendRequest("7", "android", 2057, "key", "alice", "tok", new StringCallback() {
            @Override
            public void onSuccess(String body) {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // Blocks until the request arrives, so no looper idling is needed.
        RecordedRequest request = backEnd.takeRequest();
        backEnd.shutdown();

        String form = request.getBody().readUtf8();
        assertTrue(form.startsWith("data="));
        String data = URLDecoder.decode(form.substring("data=".length()), "UTF-8");
        // data 为 Base64(AES 密文的 Base64 文本)，密钥取用户名
        byte[] cipherText = Base64.decode(new String(Base64.decode(data, Base64.DEFAULT)), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Same key rule as CryptoUtils: alice plus 11 zero bytes.
        byte[] key = Arrays.copyOf("alice".getBytes(StandardCharsets.UTF_8), 16);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        String plain = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);

        // The time is read from the plain text itself, as it changes with each call.
        String time = plain.replaceAll(".*&time=(\\d+)&.*", "$1");
        // Values in the same order as the plain text's keys, with the token appended last.
        String values = "key" + "android" + "android" + "2057" + "7" + time + "tok";
        // %032x keeps leading zeros that BigInteger would drop.
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(values.getBytes(StandardCharsets.UTF_8))));
        // The token goes into the sign only and never appears in the plain text.
        assertEquals("appkey=key&client_type=android&pf=android&pid=2057&tgid=7&time=" + time + "&sign=" + sign, plain);
    }
}

/*
 * Mutable static back-end settings; the tests point baseUrl at a local server.
 */
package com.quavizo.sdk;

public class ApiConfig {
    // 后台地址：默认指向本机，测试时指向本地的后台替身
    public static String baseUrl = "http://localhost:8080/";
    // 初始化接口
    public static String initPath = "sdk/init";
}

/*
 * Sends HTTP GET and POST requests, each on its own new thread, and hands the response body to an
 * HttpCallback on that worker thread, not the UI thread. The public send methods start the thread.
 * The thread calls a private do* method, which builds the connection with createConnection, writes
 * any body with writeContent and reads the reply with getResponseContent. Failures are printed and
 * turned into an empty string, so the callback always runs and gets "" instead of an exception.
 * Connect and read timeouts are each 3000 ms.
 */
package com.syroro.mangosdk;

import com.syroro.mangosdk.callback.HttpCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求类
 */
public class MangoHttp {

    // 请求超时时限
    private static final int TIME_OUT = 3000;
    /**
     * Tag passed to MangoSdk.debugLog for the request and response traces below.
     */
    private static final String TAG = "MangoHttp";
    private static final String GET_METHOD = "GET";
    private static final String POST_METHOD = "POST";
    private static final String PUT_METHOD = "PUT";

    /**
     * 发送get请求
     *
     * @param url      请求地址
     * @param data     请求数据
     * @param callback 获取服务器响应回调
     */
    public static void sendGetRequest(final String url, final String data, final HttpCallback callback) {
        // The try only covers creating and starting the thread; errors inside run are handled by
        // doGet, which returns "" rather than throwing.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = doGet(url, data);
                    callback.onResponse(response);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送get请求
     *
     * @param url      请求地址
     * @param map      请求数据
     * @param callback 获取服务器响应回调
     */
    public static void sendGetRequest(final String url, final Map<String, String> map, final HttpCallback callback) {
        // The map is turned into an encoded query string by mapToString before the plain-string
        // overload runs.
        sendGetRequest(url, mapToString(map), callback);
    }

    /**
     * 发送post请求(纯文本)
     *
     * @param url      请求地址
     * @param data     请求数据
     * @param callback 获取服务器响应回调
     */
    public static void postPlainText(final String url, final String data, final HttpCallback callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = doPostPlainText(url, data);
                    callback.onResponse(response);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送post请求(纯文本)
     *
     * @param url      请求地址
     * @param map      请求数据
     * @param callback 获取服务器响应回调
     */
    public static void postPlainText(final String url, final Map<String, String> map, final HttpCallback callback) {
        postPlainText(url, mapToString(map), callback);
    }

    /**
     * 发送post请求(json)
     *
     * @param url      请求地址
     * @param json     请求数据(json格式)
     * @param callback 获取服务器响应回调
     */
    public static void postJson(final String url, final String json, final HttpCallback callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = doPostJson(url, json);
                    callback.onResponse(response);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送get请求
     *
     * @param url  请求地址
     * @param data 请求数据(直接拼接字符串参数)
     * @return get返回字符串
     */
    private static String doGet(String url, String data) {
        try {
            // "?" is always appended, so an empty data string gives a URL ending in "?"; data must
            // already be URL-encoded because it is used as is.
            url += "?" + data;
            MangoSdk.getInstance().debugLog(TAG, String.format("http get:%s", url));
            HttpURLConnection conn = createConnection(url, GET_METHOD);
            return getResponseContent(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * No Content-Type is set here, unlike doPostJson, so the server sees the connection's default.
     */
    private static String doPostPlainText(String url, String data) {
        HttpURLConnection conn = null;
        try {
            MangoSdk.getInstance().debugLog(TAG, String.format("http post:%s,%s", url, data));
            conn = createConnection(url, POST_METHOD);
            writeContent(conn, data);
            return getResponseContent(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String doPostJson(String url, String json) {
        HttpURLConnection conn = null;
        try {
            MangoSdk.getInstance().debugLog(TAG, String.format("http post:%s,%s", url, json));
            conn = createConnection(url, POST_METHOD);
            // Set before writeContent, because request headers cannot be changed once the output
            // stream is opened.
            conn.setRequestProperty("Content-Type", "application/json");
            writeContent(conn, json);
            return getResponseContent(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keys are inserted unencoded and values are URL-encoded as UTF-8, joined with "&" in the
     * map's iteration order; for {a:"1 2", b:"x"} the loop builds "&a=1+2&b=x" and the leading "&"
     * is then cut to give "a=1+2&b=x".
     */
    public static String mapToString(Map<String, String> map) {
        String result = "";
        try {
            for (String key : map.keySet()) {
                result += String.format("&%s=%s", key, URLEncoder.encode(map.get(key), "utf-8"));
            }
            // Guards the substring for an empty map, which returns "".
            if (result.length() > 0) {
                result = result.substring(1);
            }
        } catch (Exception e) {
            // On an exception the text built so far is returned as is, still with its leading "&",
            // and a null map returns "".
            e.printStackTrace();
        }
        return result;
    }

    private static HttpURLConnection createConnection(String url, String method) throws Exception {
        URL realUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
        // Asks for an uncompressed body, so the reader below gets plain text.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setDoInput(true);
        conn.setRequestMethod(method);
        // Output is enabled only for POST and PUT; without it, getOutputStream in writeContent
        // would fail.
        if (method.equalsIgnoreCase(POST_METHOD) || method.equalsIgnoreCase(PUT_METHOD)) {
            conn.setDoOutput(true);
        }
        conn.setReadTimeout(TIME_OUT);
        conn.setConnectTimeout(TIME_OUT);
        return conn;
    }

    private static void writeContent(HttpURLConnection conn, String data) throws Exception {
        OutputStream out = conn.getOutputStream();
        try {
            // getBytes uses the platform default charset, which on Android is UTF-8.
            out.write(data.getBytes());
            out.flush();
        } catch (Exception e) {
            // On a write error the connection is dropped and the error rethrown to the do* method,
            // which returns ""; the stream is still closed in finally.
            conn.disconnect();
            throw e;
        } finally {
            out.close();
        }
    }

    private static String getResponseContent(HttpURLConnection conn) {
        String retData = "";
        try {
            InputStreamReader input = new InputStreamReader(conn.getInputStream(), "utf-8");
            BufferedReader rd = new BufferedReader(input);
            String line;
            // readLine strips line breaks, so a multi-line body comes back joined into one line
            // with no separators.
            while ((line = rd.readLine()) != null) {
                retData += line;
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A body cut off while reading is a failure too, not a shorter answer.
            retData = "";
        } finally {
            // Runs on success and failure alike, so every request path ends here with the
            // connection released.
            conn.disconnect();
        }
        MangoSdk.getInstance().debugLog(TAG, String.format("http response:%s", retData));
        return retData;
    }
}

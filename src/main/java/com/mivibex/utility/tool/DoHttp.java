/*
 * Sends HTTP requests with HttpURLConnection. postRequest writes a form body, either given
 * directly or built by praseParams from a map, and returns the status code, the status message and
 * the body (only for status 200) in an HttpResp. downloadUrlToString performs a GET and returns
 * the body text. Failures are printed rather than thrown and show up as default values: code -1
 * with null fields, or a null string.
 */
package com.mivibex.utility.tool;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// http tool class

public class DoHttp {

    public static final String TAG = "DoHttp";

    public static interface CallBack {
        void onSuccess(int resp,String data);
        void onError(int error,String msg);
    }

    public static class HttpResp {
        /**
         * code stays -1 when no status line was read, and response stays null unless the status is
         * 200.
         */
        public int code = -1;
        public String message = null;
        public String response = null;
    }

    // send post request to the url with httpparams
    public static HttpResp postRequest(String url,HashMap<String, String> params) {
        return postRequest(url, praseParams(params));
    }

    public static HttpResp postRequest(String url, String content) {
        HttpResp result = new HttpResp();
        try {
            URL u = new URL(url);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                // allow to add http params to format post bodys
                conn.setDoOutput(true);

                // The writer is flushed but not closed; getResponseCode then completes the request
                // and reads the status.
                PrintWriter pw = new PrintWriter(conn.getOutputStream());

                pw.write(content);
                pw.flush();

                result.code = conn.getResponseCode();
                result.message = conn.getResponseMessage();
                // Any other status, including other 2xx codes such as 201, leaves response null.
                if(result.code == HttpURLConnection.HTTP_OK) {
                    result.response = DoString.getStringFromInputStream(conn.getInputStream());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // get request params string to upload from http params

    public static String praseParams(Map<String, String> params) {
        // Keys are sorted so the output is deterministic, e.g. {b="x y", a="1"} gives "a=1&b=x+y";
        // an empty map gives "".
        List<String> keys = new ArrayList<String>(params.keySet());
        if (keys.isEmpty()) return "";
        // sort keys
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {// 拼接时，不包括最后一个&，最后一个进行特殊处理
            String key = keys.get(i);
            String value = params.get(key);
            builder.append(buildKeyValue(key, value, true));
            builder.append("&");
        }
        // 拼接最后一个字符串并return
        String key = keys.get(keys.size() - 1);
        String value = params.get(key);
        builder.append(buildKeyValue(key, value, true));
        return builder.toString();
    }

    // build a key=value pair, url-encoding the value if asked
    private static String buildKeyValue(String key, String value,
                                        boolean isEncode) {
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        builder.append("=");
        if (isEncode) {
            try {
                // Only the value is URL-encoded as UTF-8 (a space becomes "+", "&" becomes "%26");
                // the key is appended as is, and if encoding throws the raw value is used.
                builder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (Exception e) {
                builder.append(value);
            }
        } else {
            builder.append(value);
        }
        return builder.toString();
    }

    // get string by calling a get request
    public static String downloadUrlToString(String urlStr) {
        String result = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            // Timeouts are 30 s to connect and 60 s to read; the status is not checked, so any
            // failure, including an error status that makes getInputStream throw, yields null.
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(60 * 1000);

            InputStream inStream = con.getInputStream();
            result = DoString.getStringFromInputStream(inStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }
}

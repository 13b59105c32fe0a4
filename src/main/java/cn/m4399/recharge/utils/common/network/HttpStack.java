/*
 * Sends a blocking form-encoded POST and parses the reply body as JSON. A caller gets an instance
 * from newHttpStack, builds the params map and calls performRequest on a thread that can wait out
 * the timeouts below. Failures reach the caller as thrown exceptions.
 */
package cn.m4399.recharge.utils.common.network;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking form posts, for callers that already run off the main thread.
 */
public class HttpStack {

    public static HttpStack newHttpStack() {
        return new HttpStack();
    }

    /**
     * Posts the params to url and reads the reply as JSON; an empty reply gives null.
     */
    public JSONObject performRequest(String url, HashMap<String, String> params) throws Exception {
        // Pairs follow the HashMap's iteration order and are URL-encoded as UTF-8, so {a="1 2",
        // b="x"} yields a=1+2&b=x or b=x&a=1+2. A null value is sent as the text null.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds to connect, and ten for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // HttpURLConnection throws here for an error status, so such a reply reaches the
            // caller as an IOException.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            in.close();
            String text = reply.toString("UTF-8").trim();
            return text.isEmpty() ? null : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }
}

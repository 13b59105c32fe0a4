package cn.m4399.recharge.task;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cn.m4399.recharge.control.request.HttpRequest;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Runs one request to the pay server and hands its answer to the callback on the main thread.
 * A reply the server sent is a success, an empty one with null data; one the request refuses is a
 * failure with the server's message; no reply, or one that is not JSON, is a network error.
 */
public class HttpTask<T> {

    /** A progress dialog with the message shows while the request runs. */
    public static final int DEFAULT_MODE = 0;
    /** Nothing shows. */
    public static final int SILENT_MODE = 1;

    private final Context context;
    private final HttpRequest<T> request;
    private final HttpCallback<T> callback;
    private FtnnProgressDialog progressDialog;

    public HttpTask(Context context, HttpRequest<T> request, HttpCallback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public void showLoading(String message) {
        start(DEFAULT_MODE, message);
    }

    public void start(int mode, String message) {
        if (mode == DEFAULT_MODE) {
            progressDialog = FtnnProgressDialog.show(context, message);
        }
        FtnnLog.v("HttpTask", request.url + " " + request.params);
        new AsyncHttpClient().post(request.url, request.params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String text = "";
                JSONObject reply;
                try {
                    text = body == null ? "" : new String(body, "UTF-8").trim();
                    reply = text.isEmpty() ? null : new JSONObject(text);
                } catch (JSONException | UnsupportedEncodingException e) {
                    FtnnLog.w("HttpTask", "Unreadable reply: " + text);
                    finish(false, statusCode, messageOr(null), null);
                    return;
                }
                T data;
                try {
                    data = reply == null ? null : request.parse(reply);
                } catch (JSONException e) {
                    finish(false, statusCode, messageOr(e.getMessage()), null);
                    return;
                }
                finish(true, statusCode, null, data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                FtnnLog.w("HttpTask", "Failed: " + statusCode + ", " + error);
                finish(false, statusCode, messageOr(null), null);
            }
        });
    }

    private String messageOr(String message) {
        return message == null || message.isEmpty()
                ? FtnnRes.RStringStr("m4399_rec_network_error") : message;
    }

    private void finish(boolean success, int stat, String msg, T data) {
        if (progressDialog != null) progressDialog.dismiss();
        callback.onResponse(success, stat, msg, data);
    }

    /**
     * Receives the answer through onResponse, typed, or onResult, untyped: override one of them.
     */
    public static abstract class HttpCallback<T> {
        public void onResponse(boolean success, int stat, String msg, T data) {
            onResult(success, stat, msg, data);
        }

        public void onResult(boolean success, int stat, String msg, Object data) {
            FtnnLog.d("HttpTask", "Answer not taken: " + success + ", " + msg);
        }
    }
}

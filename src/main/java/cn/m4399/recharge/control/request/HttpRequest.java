package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post to the pay server and how its JSON reply is read.
 */
public abstract class HttpRequest<T> {

    public final String url;
    public final RequestParams params;

    protected HttpRequest(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    /**
     * The data of the reply; a reply that does not hold it throws, with the server's message.
     */
    public abstract T parse(JSONObject reply) throws JSONException;
}

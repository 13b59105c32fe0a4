package cn.m4399.recharge.model.callback;

/**
 * What the pay web page reports to its pay.
 */
public interface PayCallback {
    void onResult(int code, String msg);

    void onCancel();

    /** The page reached the url that shows the pay's outcome. */
    void onDisplayUrl(String url);
}

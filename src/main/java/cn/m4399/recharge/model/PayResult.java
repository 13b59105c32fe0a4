/*
 * Carries the end of a pay between Android components as a Parcelable: a pay id, a result code, an
 * optional message, an order id and a tip. When no message was given, getMsg turns the code into
 * text through the static code-to-resource table. Parceling writes the five fields in one fixed
 * order, and CREATOR reads them back in that same order.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * How a pay ended: the code, its message, the order and a warm tip for the player.
 */
public class PayResult implements Parcelable {

    /**
     * Shared result for a cancelled pay, with pay id 0 and code 6001; its msg is null, so its text
     * comes from the table when it is read.
     */
    public static final PayResult CANCELLED = new PayResult(0, 6001, null, null, null);

    /**
     * Maps each result code to a string resource name; a name becomes text only when a message is
     * asked for.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<String>();
    static {
        MESSAGES.put(9000, "m4399_rec_result_success");
        MESSAGES.put(9001, "m4399_rec_result_card_submitted");
        MESSAGES.put(9002, "m4399_rec_result_sms_no_answer");
        MESSAGES.put(8000, "m4399_rec_result_inquriying_result");
        MESSAGES.put(7001, "m4399_rec_result_failed_pay_online");
        MESSAGES.put(7002, "m4399_rec_result_youbi_failed");
        MESSAGES.put(7003, "m4399_rec_result_inquiry_failed");
        MESSAGES.put(6001, "m4399_rec_result_user_canclled");
        MESSAGES.put(4000, "m4399_rec_result_system_abnormal");
        MESSAGES.put(4001, "m4399_rec_result_error_data");
    }

    private final int payId;
    private final int code;
    private String msg;
    private final String orderId;
    private String tip;

    public PayResult(int payId, int code, String msg, String orderId, String tip) {
        this.payId = payId;
        this.code = code;
        this.msg = msg;
        this.orderId = orderId;
        this.tip = tip;
    }

    /**
     * The text of a result code; a code with no text of its own reads as a failed pay.
     */
    public static String getMessageByCode(int code) {
        // SparseArray.get with a default gives the fallback name for any code outside the table,
        // so a code such as 1234 reads as the m4399_rec_result_failed text.
        return FtnnRes.RStringStr(MESSAGES.get(code, "m4399_rec_result_failed"));
    }

    public int getCode() {
        return code;
    }

    /** A result made with no message reads as its code's text. */
    public String getMsg() {
        return msg == null ? getMessageByCode(code) : msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getWarmTip() {
        return tip;
    }

    public void setTips(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return code == 9000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(payId);
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeString(orderId);
        dest.writeString(tip);
    }

    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            // Reads payId, code, msg, orderId and tip in the order writeToParcel wrote them;
            // moving one read or write shifts every later field.
            return new PayResult(in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}

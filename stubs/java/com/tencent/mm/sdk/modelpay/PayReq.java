/*
 * Stand-in for the WeChat SDK's pay request (stubs/), not the provider's code.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String packageValue;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}

/*
 * Callbacks by which a presenter reports SMS sending and captcha validation.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

public interface SmsConfirmListener {
  void onValidateResult(boolean ok, int code, String message);

  void onSmsSent(boolean ok, String resultMessage);

  void showSending();
}

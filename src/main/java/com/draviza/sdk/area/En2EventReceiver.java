/*
 * Turns numbered SDK events, matched through @Subscribe, into feedback on the
 * InheritAndBindActivity it holds: bind and unbind successes show a toast and rerun
 * checkBindStatus, a binding-status success calls updateStatus, an account-inheritance success
 * shows a toast and closes the activity, and failures show ConfirmDialog with the SDK's message.
 */
package com.draviza.sdk.area;

import com.draviza.sdk.area.en.R;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.ui.ConfirmDialog;
import com.draviza.sdk.user.InheritAndBindActivity;

public class En2EventReceiver extends SDKEventReceiver {

    /**
     * Set once in the constructor and used by every handler; no handler checks it for null.
     */
    private InheritAndBindActivity inheritAndBindActivity;

    public En2EventReceiver(InheritAndBindActivity inheritAndBindActivity) {
        this.inheritAndBindActivity = inheritAndBindActivity;
    }


    /**
     * 获取绑定状态回调成功
     */
    @Subscribe(event = 71)
    void onSdkBindingStatusSuccess() {
        inheritAndBindActivity.updateStatus();
    }

    /**
     * 获取绑定状态回调失败
     */
    @Subscribe(event = 72)
    void onSdkBindingStatusFail(String message) {

    }

    /**
     * 获取切换账号回调成功
     */
    @Subscribe(event = 53)
    void onSdkInheritancesAccountSuccess() {
        // A single space fills the placeholder that onBindAccountSuccess fills with openType, and
        // the activity is closed after the toast.
        inheritAndBindActivity.showToastInfo(inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_bind_success, " "));
        inheritAndBindActivity.finish();
    }

    /**
     * 获取切换账号回调失败
     */
    @Subscribe(event = 54)
    void onSdkInheritancesAccountFail(String message) {
        // The SDK's failure message is shown unchanged under the switch-account title.
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_switch_account), message);
    }

    /**
     * 获取绑定账号回调成功
     */
    @Subscribe(event = 61)
    void onBindAccountSuccess(String openType) {
        inheritAndBindActivity.showToastInfo(inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_bind_success, openType));
        inheritAndBindActivity.checkBindStatus();
    }

    /**
     * 获取绑定账号回调失败
     */
    @Subscribe(event = 62)
    void onBindAccountFail(String message) {
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_sign_in_info), message);
    }

    /**
     * 获取解绑账号回调成功
     */
    @Subscribe(event = 63)
    void onUnbindAccountSuccess(String openType) {
        // Unlike the bind toast, openType is prepended to the text here instead of being passed as
        // a format argument.
        inheritAndBindActivity.showToastInfo(openType + " " + inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_unbind_success));
        inheritAndBindActivity.checkBindStatus();

    }

    /**
     * 获取解绑账号回调失败
     */
    @Subscribe(event = 64)
    void onUnbindAccountFail(String message) {
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_sign_out_info), message);
    }
}

/*
 * Defines the int callback codes for init, login, logout, account switching, payment and a few
 * later events, as plain constants that fit an int parameter such as SDKManager.SendMessage's
 * eCallType.
 */
package com.draviza;

public class ESDKCallType {

    /**
     * 初始化成功
     */
    public static final int InitSuccess = 1;

    /**
     * 初始化失败
     */
    public static final int InitFail = 2;

    /**
     * 登录成功
     */
    public static final int LoginSuccess = 3;

    /**
     * 登录失败
     */
    public static final int LoginFail = 4;

    /**
     * 登录取消
     */
    public static final int LoginCancel = 5;

    /**
     * 登出成功
     */
    public static final int LogoutSuccess = 6;

    /**
     * 登出失败
     */
    public static final int LogoutFail = 7;

    /**
     * 切换账号成功
     */
    public static final int SwitchAccountSuccess = 8;

    /**
     * 切换账号失败
     */
    public static final int SwitchAccountFail = 9;

    /**
     * 取消切换账号
     */
    public static final int SwitchAccountCancel = 10;

    /**
     * 支付成功
     */
    public static final int PaySuccess = 11;

    /**
     * 支付失败
     */
    public static final int PayFail = 12;

    /**
     * 支付取消
     */
    public static final int PayCancel = 13;

    /**
     * Codes 14 to 20 are not assigned and this group starts at 21, so a receiver must not assume
     * the codes are contiguous.
     */
    public static final int BindingStatus = 21;

    public static final int SubThemeSuccess = 22;

    public static final int UnSubThemeSuccess = 23;



}

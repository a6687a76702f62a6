/*
 * Connects the game's activity to DraviZaSdk, ConnectAccount, Firebase, Facebook, AppsFlyer and
 * Adjust. Public methods take plain values or JSON strings, copy the camelCase fields into
 * SDKParams or a Bundle, and hand them to the matching SDK call. Results come back later as
 * numbered @Subscribe events, which are forwarded through SDKManager.SendMessage under their own
 * numeric codes. The receiver is registered in onCreate and unregistered in onDestroy. The cached
 * Firebase token is refreshed after SDK init and after each topic change.
 */
package com.draviza;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.ConnectAccount;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.BindingStatus;
import com.draviza.sdk.model.SDKParams;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two pieces of state: one long-lived SDK receiver and a cached push token. Every other
 * method builds its request from its argument alone, so a missing JSON key simply flows through as
 * a null value.
 */
public class DraviZaActivity extends UnityPlayerActivity {
    private static String TAG = "SDK_Android";
    private SDKEventReceiver sdkEventReceiver;
    /**
     * Stays empty until a token fetch succeeds, so GetFirebaseToken returns "" before SDK init
     * completes or on devices without Google Play services.
     */
    private String firebaseToken = ""; //firebase设备码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate...");
        super.onCreate(savedInstanceState);

        // Incoming event numbers are remapped to different outgoing codes. For example, pay
        // success event 7 goes out as 11, pay fail 9 as 12 and pay cancel 8 as 13; keep this table
        // in step with whatever reads SDKManager messages.
        sdkEventReceiver = new SDKEventReceiver() {
            @Subscribe(event = 1)
            void onSdkInitSuccess() {
                Log.i(TAG, "初始化成功");
                SDKManager.SendMessage(ESDKCallType.InitSuccess, "");
                // The token fetch starts only after a successful init, so a failed init (event 2)
                // leaves firebaseToken empty.
                _GetFirebaseToken();
            }

            @Subscribe(event = 2)
            void onSdkInitFailed(String message) {
                Log.i(TAG, "初始化失败:" + message);
                SDKManager.SendMessage(ESDKCallType.InitFail, message);
            }

            // 支付失败
            @Subscribe(event = 9)
            void onSdkPayFail(int code, String message) {
                Log.i(TAG, "支付失败:" + message);
                // Code and message are packed into one string, so code 3 with "timeout" is sent as
                // "code:3, message:timeout".
                SDKManager.SendMessage(ESDKCallType.PayFail, String.format("code:%s, message:%s", code, message));
            }

            // 支付取消
            @Subscribe(event = 8)
            void onSdkPayCancel() {
                Log.i(TAG, "支付取消");
                SDKManager.SendMessage(ESDKCallType.PayCancel, "");
            }

            // 支付成功
            @Subscribe(event = 7)
            void onSdkPaySuccess() {
                Log.i(TAG, "支付成功");
                SDKManager.SendMessage(ESDKCallType.PaySuccess, "");
            }

            // 登录成功
            @Subscribe(event = 4)
            void onSdkLoginSuccess(String userId, String token) {
                Log.i(TAG, "登录成功,userid = " + userId);
                // The login result goes out under code 3 as a JSON object, e.g.
                // {"userId":"u1","token":"t1"}.
                JSONObject obj = new JSONObject();
                obj.put("userId", userId);
                obj.put("token", token);
                SDKManager.SendMessage(ESDKCallType.LoginSuccess, obj.toJSONString());

                // Chains a binding-status query after every login; its outcome arrives separately
                // as code 21.
                ObtainBindingStatus();
            }

            // 登录失败
            @Subscribe(event = 5)
            void onSdkLoginFailed(String message) {
                Log.i(TAG, "登录失败：" + message);
                SDKManager.SendMessage(ESDKCallType.LoginFail, message);
            }

            //绑定App
            @Subscribe(event = 61)
            void onSdkBindSuccess(String userId) {
                Log.i(TAG, "绑定成功：" + userId);
                // After a successful bind the status is queried again, so the code 21 payload
                // includes the newly linked account.
                ObtainBindingStatus();
            }

            //绑定App
            @Subscribe(event = 62)
            void onSdkBindFailed(String message) {
                // Bind failure is only logged, so nothing reaches SDKManager for event 62.
                Log.i(TAG, "绑定失败：" + message);
            }
        };
        // Pairs with the unregister in onDestroy; until this line runs, none of the handlers above
        // receive events.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
    }

    /**
     * Each call builds a new anonymous receiver for events 71 and 72 and then starts the query.
     * The receiver is not stored, so a login followed by a bind produces two of them.
     */
    public void ObtainBindingStatus() {
        new SDKEventReceiver() {
            @Subscribe(event = 71)
            void BindingStatusSuccess() {

                // binding is true only when both FACEBOOK and GOOGLE are null, so the logged
                // !binding reads true as soon as either account is linked.
                boolean binding = BindingStatus.FACEBOOK == null && BindingStatus.GOOGLE == null;
                Log.i(TAG, "查询绑定状态成功：" + !binding);

                JSONObject obj = new JSONObject();
                obj.put("facebook", BindingStatus.FACEBOOK);
                obj.put("googleplay", BindingStatus.GOOGLE);
                Log.i(TAG, "查询绑定状态成功：" + obj.toJSONString());

                // Sends the static BindingStatus values as JSON under code 21, using the keys
                // facebook and googleplay.
                SDKManager.SendMessage(ESDKCallType.BindingStatus, obj.toJSONString());
                // detach() ends both the success and the failure handler, so each receiver handles
                // a single result.
                detach();
            }

            @Subscribe(event = 72)
            void BindingStatusFail(String message) {
                Log.i(TAG, "查询绑定状态失败：" + message);
                detach();
            }
        };
        // The query starts only after its receiver exists, so the 71/72 reply has somewhere to
        // land.
        ConnectAccount.INSTANCE.obtainBindingStatus(DraviZaActivity.this);
    }

    /**
     * 获取Firebase Token
     */
    private void _GetFirebaseToken() {
        // Every Firebase call here sits behind this Play Services check; without Play Services the
        // token is never requested.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // The success listener is bound to this activity. No failure listener is attached, so
            // a failed fetch keeps the previous token value.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, instanceIdResult -> {
                        // Get new Instance ID token
                        firebaseToken = instanceIdResult.getToken();
                        Log.i(TAG, "获取FirebaseToken：" + firebaseToken);
                    });
        }
    }

    /**
     * 初始化SDK
     */
    public void InitializedSDK() {
        Log.i(TAG, "初始化SDK");
        // Passes null parameters; the result returns as event 1 (success) or event 2 (failure) to
        // the receiver registered in onCreate.
        DraviZaSdk.defaultSdk().initSdk(this, null);
    }

    /**
     * 登陆
     */
    public void Login() {
        Log.i(TAG, "登陆");
        // The login outcome arrives as event 4 or event 5, not as a return value.
        ConnectAccount.INSTANCE.login(DraviZaActivity.this);
    }

    public void ShowProtocol() {
        ConnectAccount.INSTANCE.showProtocol(DraviZaActivity.this);
    }

    /**
     * 继承
     */
    public void Inheritance() {
        Log.i(TAG, "登陆");
        ConnectAccount.INSTANCE.inheritance(DraviZaActivity.this);
    }

    /**
     * 账号中心
     */
    public void OpenAccountCenter() {
        Log.i(TAG, "保存进度");
        DraviZaSdk.defaultSdk().openAccountCenter(this, null);
    }

    /**
     * 购买
     * @param mJson 购买的数据json
     */
    public void BuyProduct(String mJson) {
        Log.i(TAG, String.format("充值 mJson:%s", mJson));
        // Any key absent from mJson yields null from getString, and that null is put into the SDK
        // params unchanged.
        JSONObject info = JSON.parseObject(mJson);

        SDKParams mSdkParams = new SDKParams();
        mSdkParams.put("role_id", info.getString("roleId"));
        mSdkParams.put("role_name", info.getString("roleName"));
        mSdkParams.put("zone_id", info.getString("zoneId"));
        mSdkParams.put("zone_name", info.getString("zoneName"));
        // The payment channel is fixed to "google" whatever the JSON contains.
        mSdkParams.put("pay_way", "google");
        // Reads the key spelled "probuctId", so callers must send that exact spelling.
        mSdkParams.put("product_id", info.getString("probuctId"));
        mSdkParams.put("cp_order_id", info.getString("orderId"));
        mSdkParams.put("callback_info", info.getString("callbackInfo"));

        // notify_url is set only for a non-empty value, so "" is treated the same as an absent
        // key.
        if(info.getString("notifyUrl") != null && !info.getString("notifyUrl").isEmpty())
            mSdkParams.put("notify_url", info.getString("notifyUrl")); // 服务器通知地址(可选)

        Log.i(TAG, "准备调起SDK");
        // 调用sdk 支付
        DraviZaSdk.defaultSdk().pay(this, mSdkParams);
    }

    /**
     * 上报角色信息
     * @param mJson 角色信息
     */
    public void SubmitRoleData(String mJson) {
        Log.i(TAG, String.format("提交角色数据 mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        // 获取角色信息
        SDKParams mSdkParams = new SDKParams();
        mSdkParams.put("role_id", info.getString("roleId")); //角色ID
        mSdkParams.put("role_name", info.getString("roleName")); //角色名称
        // getString turns a numeric JSON level into text, so a roleLevel of 12 is sent as "12".
        mSdkParams.put("role_level", info.getString("roleLevel")); // 角色等级
        mSdkParams.put("zone_id", info.getString("zoneId")); // 区服id
        mSdkParams.put("zone_name", info.getString("zoneName")); // 区服名称

        //sdk提交角色数据
        DraviZaSdk.defaultSdk().submitRoleData(this, mSdkParams);
    }

    /**
     * Facebook分享链接
     * @param mJson 数据
     */
    public void FacebookShareText(String mJson) {
        Log.i(TAG, String.format("分享链接 mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        String text = info.getString("text");
        String tag = info.getString("tag");
        SDKParams mSdkParams = new SDKParams();
        mSdkParams.put("facebook_share_link", info.getString("url"));
        // The quote and tag are optional; null or empty values leave their keys out of the share
        // params.
        if(text != null && !text.isEmpty()) {
            mSdkParams.put("facebook_share_quote", text); // 文本内容
        }

        if(tag != null && !tag.isEmpty()) {
            mSdkParams.put("facebook_share_tag", tag); // 标记内容
        }

        // 调用sdk分享
        DraviZaSdk.defaultSdk().share(this, mSdkParams);
    }

    /**
     * Facebook分享图片
     * @param mJson 数据
     */
    public void FacebookShareImage(String mJson) {
        Log.i(TAG, String.format("分享图片 mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        String text = info.getString("text");
        String tag = info.getString("tag");
        SDKParams mSdkParams = new SDKParams();
        // Unlike the text share, this request names its social action explicitly.
        mSdkParams.put("social_action", "action_facebook_share"); //action

        if(text != null && !text.isEmpty()) {
            mSdkParams.put("facebook_share_quote", text); // 文本内容
        }

        if(tag != null && !tag.isEmpty()) {
            mSdkParams.put("facebook_share_tag", tag); // 标记内容
        }

        Uri uri = Uri.fromFile(new File(info.getString("imagePath")));
        mSdkParams.put("facebook_share_image_uri", uri.toString());
        // 调用sdk分享
        DraviZaSdk.defaultSdk().share(this, mSdkParams);
    }

    /**
     * 客服
     * @param mJson 数据
     */
    public void CustomerService(String mJson) {
        Log.i(TAG, String.format("客户服务 mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        // 获取角色信息
        SDKParams mSdkParams = new SDKParams();
        // 设置额外参数
        mSdkParams.put("role_id", info.getString("roleId"));
        mSdkParams.put("role_name", info.getString("roleName"));
        mSdkParams.put("zone_id", info.getString("zoneId"));
        mSdkParams.put("zone_name", info.getString("zoneName"));
        // 客服
        DraviZaSdk.defaultSdk().openCustomerService(this, mSdkParams);
    }

    /**
     * 埋点统计(facebook+firebase)
     * @param mJson 数据
     */
    public void TrackEventToFacebookAndFirebase(String mJson) {
        Log.i(TAG, String.format("事件埋点记录(Facebook+firebase) mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        // All three tracking methods build this same five-key bundle. Note that zoneId and
        // zoneName are renamed to serverId and serverName.
        Bundle bundle = new Bundle();
        // 内置参数
        bundle.putString("roleId", info.getString("roleId")); // 角色id
        bundle.putString("roleName", info.getString("roleName")); // 角色名称
        bundle.putString("serverId", info.getString("zoneId")); // 服id
        bundle.putString("serverName", info.getString("zoneName")); // 服名称
        // 需要显示的其他参数
        bundle.putString("example", info.getString("example")); // 可扩展参数

        // The event is always logged to Facebook but reaches Firebase only when Play Services is
        // available. Both receive the same name and bundle, including any null values.
        AppEventsLogger.newLogger(this).logEvent(info.getString("eventName"), bundle);
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(this).logEvent(info.getString("eventName"), bundle);
        }
    }

    /**
     * 埋点统计(Appsflyer)
     * @param mJson 数据
     */
    public void TrackEventToAppsflyer(String mJson) {
        Log.i(TAG, String.format("事件埋点记录(Appsflyer) mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        Bundle bundle = new Bundle();
        // 内置参数
        bundle.putString("roleId", info.getString("roleId")); // 角色id
        bundle.putString("roleName", info.getString("roleName")); // 角色名称
        bundle.putString("serverId", info.getString("zoneId")); // 服id
        bundle.putString("serverName", info.getString("zoneName")); // 服名称
        // 需要显示的其他参数
        bundle.putString("example", info.getString("example")); // 可扩展参数

        // Bundle.getString with a default turns null entries into "", so a payload without
        // "example" sends example="" to AppsFlyer.
        Map<String, Object> mapData = new HashMap<>();
        for (String key : bundle.keySet()) {
            mapData.put(key, bundle.getString(key, ""));
        }
        AppsFlyerLib.getInstance().logEvent(this, info.getString("eventName"), mapData);
    }

    /**
     * 统计(Adjust)
     * @param mJson 数据
     */
    public void TrackEventToAdjust(String mJson) {
        Log.i(TAG, String.format("统计到Adjust mJson:%s", mJson));
        //解析json参数
        JSONObject info = JSON.parseObject(mJson);

        Bundle bundle = new Bundle();
        // 内置参数
        bundle.putString("roleId", info.getString("roleId")); // 角色id
        bundle.putString("roleName", info.getString("roleName")); // 角色名称
        bundle.putString("serverId", info.getString("zoneId")); // 服id
        bundle.putString("serverName", info.getString("zoneName")); // 服名称
        // 需要显示的其他参数
        bundle.putString("example", info.getString("example")); // 可扩展参数

        // eventName is used as the Adjust event token. Each bundle entry becomes a callback
        // parameter, with nulls replaced by "" as in the AppsFlyer path.
        AdjustEvent adjustEvent = new AdjustEvent(info.getString("eventName"));
        for (String key : bundle.keySet()) {
            adjustEvent.addCallbackParameter(key, bundle.getString(key, ""));
        }
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 推送主题注册
     * @param theme 订阅的消息
     */
    public void SubscribeToTopic(final String theme) {
        Log.i(TAG, "推送主题注册：" + theme);
        // Without Play Services, or when the subscription task fails, no message is sent, so code
        // 22 only ever signals success.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            FirebaseMessaging.getInstance().subscribeToTopic(theme)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.i(TAG, "推送主题注册成功：" + theme);
                                SDKManager.SendMessage(ESDKCallType.SubThemeSuccess, theme);
                                // Refreshes the cached token after the topic change so
                                // GetFirebaseToken reflects the latest instance ID.
                                _GetFirebaseToken();
                            }
                        }
                    });
        }
    }

    /**
     * 卸载推送主题注册
     * @param theme 取消订阅的消息
     */
    public void UnsubscribeFromTopic(final String theme) {
        Log.i(TAG, "卸载推送主题注册：" + theme);
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(theme)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.i(TAG, "卸载推送主题成功：" + theme);
                                // Mirrors the subscribe path, but reports success under code 23.
                                SDKManager.SendMessage(ESDKCallType.UnSubThemeSuccess, theme);
                                _GetFirebaseToken();
                            }
                        }
                    });
        }
    }

    /**
     * 获取Firebase
     */
    public String GetFirebaseToken() {
        Log.i(TAG, String.format("获取firebase设备token码 token:%s", firebaseToken));
        // Returns whatever value is cached without starting a fetch, so it can be "" right after
        // startup.
        return firebaseToken;
    }

    /**
     * 获取国家代码
     */
    public String GetCountry() {
        // Takes the country from the current configuration's locale, e.g. "US" for en_US. A locale
        // without a region returns "".
        String country = getResources().getConfiguration().locale.getCountry();
        Log.i(TAG, String.format("获取国家代码 country:%s", country));
        return country;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. Clearing the field afterwards drops the activity's only
        // reference to the receiver.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
        Log.i(TAG, "这里是BBGameActivity:onDestroy注销sdkEventReceiver");
        sdkEventReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs; no SDK state is touched on resume.
        Log.i(TAG, "这里是BBGameActivity:onResume");
    }
}

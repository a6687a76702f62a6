/*
 * Forwards SDK results to Unity: each call wraps an int code and a string in a JSON object and
 * sends it to the OnSDKCallback method of the SdkMsgRecver game object.
 */
package com.draviza;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;

public class SDKManager {

    private static final String UnityGameObject = "SdkMsgRecver";
    private static final String MethodName = "OnSDKCallback";

    public static void SendMessage(int eCallType, String data) {
        UnityPlayer.UnitySendMessage(UnityGameObject, MethodName, GetJsonData(eCallType, data));
    }

    /**
     * 获取json字符串
     *
     * @param eCallType 回调类型
     * @param data      回调数据
     * @return 回调的json字符串；
     */
    private static String GetJsonData(int eCallType, String data) {
        // If building the JSON throws, this empty string is still returned and sent, so Unity
        // receives a message with no payload.
        String result = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", eCallType);
            obj.put("content", data);
            result = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}

/*
 * Forwards game analytics calls to the BBGAnalytics SDK, one method per record model. Each model
 * method parses the param JSON text, pulls named fields out through TryGetString, builds a model
 * record with create, turns it into a JSON string with trace, and passes that string to
 * uploadToBBG. The shared instance keeps the last playerId, serverId, roleId and roleName it has
 * seen, so a later call that leaves these keys out still sends the cached identity.
 * InitializedAnalyticsSDK sets up the SDK and gets its Activity from Handler.
 */
package com.jh;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draviza.sdk.analytics.BBGAnalytics;
import com.draviza.sdk.analytics.model.Action;
import com.draviza.sdk.analytics.model.Currency;
import com.draviza.sdk.analytics.model.Event;
import com.draviza.sdk.analytics.model.Misc;
import com.draviza.sdk.analytics.model.Purchase;
import com.draviza.sdk.analytics.model.Resource;
import com.draviza.sdk.analytics.model.Role;
import com.draviza.sdk.analytics.model.Task;
import com.draviza.sdk.util.LogUtil;

public class DraviZaDataAnalytics {

    /**
     * Created on the first instance() call and returned on every later one, so all callers share
     * the identity cache held in the fields below.
     */
    private static DraviZaDataAnalytics _instance = null;
    private static String TAG = "SDK_Android";
    /**
     * Each of these four starts as "" and is overwritten only by a non-null value that
     * TryGetString reads for the matching key.
     */
    private String playerId = "";
    private String serverId = "";
    private String roleId = "";
    private String roleName = "";

    public static DraviZaDataAnalytics instance(){
        if(_instance == null){
            _instance = new DraviZaDataAnalytics();
        }
        return _instance;
    }

    /**
    * @param clientV 客户端版本号
    * @param serverV 服务端版本号
    * @param distributor 客户端渠道名
    */
    public void InitializedAnalyticsSDK(String clientV,String serverV, String distributor){
        Log.i(TAG, String.format("初始化数据分析SDK clientVersion:%s, serverVersion:%s, distributor:%s",clientV,serverV,distributor));
        LogUtil.INSTANCE.setOpen(true);
        // If Handler.getActivity finds no activity that is not paused, null is passed here as the
        // Activity.
        BBGAnalytics.INSTANCE.initConfig(Handler.getActivity(),clientV,serverV,distributor);
    }

    /**
     * 角色模型
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void RoleModel(String trace,String param,String extProps){
        Log.i(TAG, String.format("角色模型 trace:%s, paramJson:%s, extProps:%s",trace,param,extProps));
        // The param text must parse to a JSON object, because every TryGetString call below reads
        // its keys from this parsed object.
        JSONObject paramJson = JSON.parseObject(param);
        // The create arguments are evaluated left to right, so identity keys present in param
        // update the cache before trace and upload run.
        String returnJson = BBGAnalytics.INSTANCE.trace(new Role().create(
                trace ,TryGetString(paramJson,"vector") ,TryGetString(paramJson,"scalar") ,TryGetString(paramJson,"source")
                ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId") ,TryGetString(paramJson,"roleId")
                ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }

    /**
     * 资源模型
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void ResourceModel(String trace,String param,String extProps){
        Log.i(TAG, String.format("资源模型 trace:%s, paramJson:%s, extProps:%s",trace,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        // Resource puts resourceId first, ahead of vector, scalar and source, so its create
        // argument order differs from Role and Currency.
        String returnJson = BBGAnalytics.INSTANCE.trace(new Resource().create(
                trace ,TryGetString(paramJson,"resourceId") ,TryGetString(paramJson,"vector") ,TryGetString(paramJson,"scalar")
                ,TryGetString(paramJson,"source") ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId")
                ,TryGetString(paramJson,"roleId") ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }
    /**
     * 货币模型
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void CurrencyModel(String trace,String param,String extProps){
        Log.i(TAG, String.format("货币模型 trace:%s, paramJson:%s, extProps:%s",trace,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        String returnJson = BBGAnalytics.INSTANCE.trace(new Currency().create(
                trace ,TryGetString(paramJson,"vector") ,TryGetString(paramJson,"scalar") ,TryGetString(paramJson,"source")
                ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId") ,TryGetString(paramJson,"roleId")
                ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }
    /**
     * 储值模型
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void PurchaseModel(String trace,String param,String extProps){
        Log.i(TAG, String.format("储值模型 trace:%s, paramJson:%s, extProps:%s",trace,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        // Price and currency go through TryGetString like the other fields, so a missing price is
        // sent as "".
        String returnJson = BBGAnalytics.INSTANCE.trace(new Purchase().create(
                trace ,TryGetString(paramJson,"orderNum") ,TryGetString(paramJson,"productId") ,TryGetString(paramJson,"price")
                ,TryGetString(paramJson,"currency") ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId")
                ,TryGetString(paramJson,"roleId") ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }
    /**
     * 任务模型
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void TaskModel(String trace,String param,String extProps){
        Log.i(TAG, String.format("任务模型 trace:%s, paramJson:%s, extProps:%s",trace,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        // The done flag is read with getBooleanValue rather than TryGetString, so a missing key
        // gives false and never touches the identity cache.
        String returnJson = BBGAnalytics.INSTANCE.trace(new Task().create(
                trace ,TryGetString(paramJson,"taskId") ,TryGetString(paramJson,"progress") ,paramJson.getBooleanValue("done")
                ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId") ,TryGetString(paramJson,"roleId")
                ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }
    /**
     * 玩家行为模型 Action
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void ActionModel(String trace,String param,String extProps){
        Log.i(TAG, String.format("玩家行为模型 trace:%s, paramJson:%s, extProps:%s",trace,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        String returnJson = BBGAnalytics.INSTANCE.trace(new Action().create(
                trace ,TryGetString(paramJson,"value") ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId")
                ,TryGetString(paramJson,"roleId") ,TryGetString(paramJson,"roleName") ,extProps));
        // Action is the only model that logs the traced JSON before uploading it.
        Log.i(TAG, String.format("玩家行为模型 returnJson:%s",returnJson));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }

    /**
     * 非玩家行为模型 Event
     * @param eventName 事件名称
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void EventModel(String eventName,String param,String extProps){
        Log.i(TAG, String.format("非玩家行为模型 eventName:%s, paramJson:%s, extProps:%s",eventName,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        // Event takes an event name in the place of the trace id and reads no model-specific
        // fields from param.
        String returnJson = BBGAnalytics.INSTANCE.trace(new Event().create(
                eventName ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId")
                ,TryGetString(paramJson,"roleId") ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }

    /**
     * 综合模型
     * @param subCategory 子类别
     * @param trace 追踪id
     * @param param 参数json
     * @param extProps 扩展属性json
     * */
    public void MiscModel(String subCategory,String trace,String param,String extProps){
        Log.i(TAG, String.format("综合模型 subCategory:%s, trace:%s, paramJson:%s, extProps:%s",subCategory,trace,param,extProps));
        JSONObject paramJson = JSON.parseObject(param);
        // Misc takes subCategory ahead of the trace id, then reads value and the four identity
        // keys.
        String returnJson = BBGAnalytics.INSTANCE.trace(new Misc().create(
                subCategory ,trace ,TryGetString(paramJson,"value") ,TryGetString(paramJson,"playerId") ,TryGetString(paramJson,"serverId")
                ,TryGetString(paramJson,"roleId") ,TryGetString(paramJson,"roleName") ,extProps));
        BBGAnalytics.INSTANCE.uploadToBBG(returnJson);
    }
    /**
     * 获取服务当前服务器环境
     * @return 当前服务器环境
     * */
    public String GetEnvironment(){
        return BBGAnalytics.INSTANCE.getEnvironment();
    }

    //获取json值 缓存部分需要缓存的数据
    private String TryGetString(JSONObject json,String key){
        String value = json.getString(key);
        if(key.equals("playerId")){
            if(value == null){
                value = playerId;
            }else{
                playerId = value;
            }
            // Logs the cached and returned playerId, which are always equal at this point.
            Log.i(TAG, String.format("存储玩家数据 playerId:%s, value:%s",playerId,value));
        }
        if(key.equals("serverId")){
            if(value == null){
                value = serverId;
            }else{
                serverId = value;
            }
        }
        if(key.equals("roleId")){
            if(value == null){
                value = roleId;
            }else{
                roleId = value;
            }
        }
        if(key.equals("roleName")){
            if(value == null){
                value = roleName;
            }else{
                roleName = value;
            }
        }
        // A null value is turned into "" here, so callers never pass null to create. This covers
        // absent non-identity keys and identity keys that have not been cached yet.
        return value == null ? "" : value;
    }
}

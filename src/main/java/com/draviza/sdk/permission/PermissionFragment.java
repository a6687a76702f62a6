/*
 * Runs a runtime-permission round: onCreate reads a map of permission names to explanation texts
 * plus a list of mandatory permissions, and requestPermission decides which to ask, explain or
 * send to the settings screen. Results return through onRequestPermissionsResult, or through
 * onActivityResult after the settings screen, and both may call requestPermission again while a
 * mandatory permission is missing. At the end, the ungranted permissions with their texts go to
 * PermissionRequestUtil.callBack and the back stack is popped.
 */
package com.draviza.sdk.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionFragment extends Fragment {

    /**
     * One code serves both the permission request and the settings-screen activity, so each result
     * handler filters on it.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 14741;
    /**
     * Permission name to explanation text; entries are removed as they are granted or dropped from
     * the request.
     */
    private HashMap<String, String> permissionMap = new HashMap<>();
    /**
     * Ungranted permissions whose rationale check returned false, kept with their texts so they
     * are still reported as denied.
     */
    private HashMap<String,String> alreadyRefuseMap = new HashMap<>();
    private String[] mustPermission;
    private FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a permissionList argument nothing is requested and no callback is made.
        if (getArguments() == null || getArguments().getSerializable("permissionList") == null) return;
        permissionMap = (HashMap<String, String>) getArguments().getSerializable("permissionList");
        mustPermission = getArguments().getStringArray("mustPermission");
        requestPermission();
    }

    private void requestPermission(){
        StringBuffer message = new StringBuffer();
        StringBuffer permission = new StringBuffer();
        boolean isShowDialog = false;
        Iterator<Map.Entry<String, String>> iterator = permissionMap.entrySet().iterator();
        boolean isFirst = isFirstRequestPermission(activity);
        // On the first call for this app version every listed permission is asked for behind one
        // explanation dialog, without checking what is already granted.
        if (isFirst){
            isShowDialog = true;
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                message.insert(0,next.getValue()+"\n");
                // Each name is prefixed with a comma and inserted at the front, so entries A then
                // B give ",B,A" and substring(1) later yields "B,A"; messages are likewise in
                // reverse order.
                permission.insert(0,","+next.getKey());
            }
        }else{
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                if (ContextCompat.checkSelfPermission(activity, next.getKey()) == PackageManager.PERMISSION_GRANTED){
                    iterator.remove();
                    continue;
                }
                // A rationale means the user denied before but may still be asked, so the
                // permission is kept and the dialog is shown.
                if (shouldShowRequestPermissionRationale(next.getKey())){
                    isShowDialog = true;
                    message.insert(0,next.getValue()+"\n");
                    permission.insert(0,","+next.getKey());
                    continue;
                }
                // Not granted and no rationale: a mandatory permission switches to the settings
                // dialog and abandons this round, an optional one is dropped from the request.
                alreadyRefuseMap.put(next.getKey(),next.getValue());
                for (String s : mustPermission) {
                    if (s.equals(next.getKey())){
                        openSetting(activity,next.getValue());
                        return;
                    }
                }
                iterator.remove();
            }
        }
        // With nothing left to ask, only refused permissions are reported, and only when there are
        // some.
        if (!permissionMap.isEmpty()){
            if (isShowDialog){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permission.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
                    }
                }).setCancelable(false).show();
            }else requestPermissions(permission.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
        }else if (!alreadyRefuseMap.isEmpty() && PermissionRequestUtil.callBack != null)
            PermissionRequestUtil.callBack.PermissionRequestFinish(alreadyRefuseMap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE){
            for (int i = 0; i < permissions.length; i++) {
                // Any result other than PERMISSION_DENIED counts as granted and is cleared from
                // both maps.
                if (grantResults[i] != PackageManager.PERMISSION_DENIED){
                    permissionMap.remove(permissions[i]);
                    alreadyRefuseMap.remove(permissions[i]);
                }else {
                    // A denied mandatory permission ends the loop early: it is asked again if a
                    // rationale can be shown, otherwise the settings dialog opens with its text.
                    for (String s : mustPermission) {
                        if (s.equals(permissions[i])){
                            if (shouldShowRequestPermissionRationale(permissions[i])){
                                requestPermission();
                                return;
                            }else {
                                openSetting(activity,permissionMap.get(permissions[i]));
                                return;
                            }
                        }
                    }
                }
            }
            // Denied optional permissions are still in permissionMap; merging in the refused ones
            // gives the callback every permission left ungranted.
            permissionMap.putAll(alreadyRefuseMap);
            if (PermissionRequestUtil.callBack != null)
                PermissionRequestUtil.callBack.PermissionRequestFinish(permissionMap);
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen, any mandatory permission still missing restarts
        // requestPermission; when all are granted no callback is made here.
        if (requestCode == PERMISSIONS_REQUEST_CODE){
            for (String s : mustPermission) {
                if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED){
                    requestPermission();
                    return;
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog joining the permission's text with the
     * bbg_text_open_permission string; its button opens this app's details page in system
     * settings, started for result so onActivityResult sees the return.
     */
    public void openSetting(final FragmentActivity activity, String message  ){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message+"\n"+activity.getString(getStringId(activity ,"bbg_text_open_permission")))
                .setPositiveButton(activity.getString(getStringId(activity ,"bbg_text_setting")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + activity.getPackageName()));
                                Logger.d("SafeDK-Special|SafeDK: Call> Lcom/draviza/sdk/permission/PermissionFragment;->startActivityForResult(Landroid/content/Intent;I)V");
                                startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
                            }
                        }).setCancelable(false).show();
    }


    /**
     * 判断是否是当前版本首次请求权限
     */
    public boolean isFirstRequestPermission(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package info cannot be read, the call counts as not first.
            return false;
        }
        int currentVersionCode = info.versionCode;
        SharedPreferences sp = context.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE);
        boolean isFirst = false;
        // Stored 16033 and installed 16034 gives true and stores 16034, so later calls in that
        // version, including repeat calls from requestPermission, get false; a fresh install reads
        // the default 0.
        int historyVersionCode = sp.getInt("sp_version", 0);
        if (currentVersionCode > historyVersionCode) {
            sp.edit().putInt("sp_version", currentVersionCode).apply();
            isFirst = true;
        }
        return isFirst;
    }

    private static int getStringId(FragmentActivity activity, String name){
        // Looks the string up by resource name in the app's package; getIdentifier returns 0 when
        // the name is absent.
        return activity.getResources().getIdentifier(name,"string",activity.getPackageName());
    }

}

// Stand-in for the Xiaomi GetApps referrer listener that AppsFlyer's classes name (not in any registry).
// Its client class stays absent, so AppsFlyer finds no Xiaomi referrer and skips it.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}

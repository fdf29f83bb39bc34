// Stand-in for the ad-consent SDK's ConsentInformation (an ad service, not rebuilt): one per app,
// keeping the consent status across launches in SharedPreferences. The update answers on the main
// thread with the stored status, or fails when no network is active. Where the user is stands in
// the same preferences as "in_eea" (true unless set); the debug geography applies to test devices
// alone, and this app registers none.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context appContext;
    private final SharedPreferences preferences;

    private ConsentInformation(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ConsentInformation(appContext);
        }
        return instance;
    }

    /** Stands for getConsentStatus. */
    public ConsentStatus g() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("status", consentStatus.name()).apply();
    }

    public void setDebugGeography(DebugGeography debugGeography) {
    }

    /** Stands for isRequestLocationInEeaOrUnknown. */
    public boolean f() {
        return preferences.getBoolean("in_eea", true);
    }

    /**
     * This stub ignores publisherIds; the SDK sends them to its server to learn the consent status
     * and location.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        NetworkInfo network = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean connected = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (connected) {
                    listener.onConsentInfoUpdated(g());
                } else {
                    listener.onFailedToUpdateConsentInfo("No active network");
                }
            }
        });
    }
}

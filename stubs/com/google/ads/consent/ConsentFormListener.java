// Stand-in for the ad-consent SDK's ConsentFormListener.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** Stands for onConsentFormLoaded. */
    public void a() {
    }

    /** Stands for onConsentFormOpened. */
    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}

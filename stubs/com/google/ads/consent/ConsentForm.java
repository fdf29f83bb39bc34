// Stand-in for the ad-consent SDK's ConsentForm (an ad service, not rebuilt): a dialog offering
// the added ad choices and the ad-free version. The pick is stored in ConsentInformation and
// reported to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Stands for withPersonalizedAdsOption. */
        public Builder a() {
            personalizedOption = true;
            return this;
        }

        /** Stands for withNonPersonalizedAdsOption. */
        public Builder b() {
            nonPersonalizedOption = true;
            return this;
        }

        /** Stands for build. */
        public ConsentForm c() {
            return new ConsentForm(this);
        }
    }

    /** Stands for load. */
    public void a() {
        // This stub calls the loaded callback at once on the caller's thread, whereas the SDK's
        // load fetches the form and reports it later.
        builder.listener.a();
    }

    /** Stands for show. */
    public void b() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setTitle("Ads")
                .setMessage("How would you like to see ads? Privacy policy: " + builder.privacyUrl)
                .setCancelable(false)
                .setNeutralButton("Ad-free version", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        builder.listener.onConsentFormClosed(ConsentInformation.getInstance(builder.context).g(), true);
                    }
                });
        if (builder.personalizedOption) {
            dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
        }
        if (builder.nonPersonalizedOption) {
            dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        builder.listener.b();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                builder.listener.onConsentFormClosed(status, false);
            }
        };
    }
}

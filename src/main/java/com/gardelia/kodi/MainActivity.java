/*
 * Drives a one-screen helper that checks the org.xbmc.kodi install and storage permission, and
 * writes, reads or deletes playercorefactory.xml under that app's userdata folder. The integer
 * kodiState ties it together: each check or dialog sets it, and the action button's click switch
 * reads it to pick the next step. When the user leaves for app settings or the store,
 * pendingAction records why, and onResume picks the flow up on return. Ad consent is settled
 * first, by stored flag, consent SDK callback or form, and only then is a native ad loaded.
 * onUserAction counts taps and reloads the ad on every sixth one.
 */
package com.gardelia.kodi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * onCreate must run before anything else here: it sets context and prefs and binds the views that
 * every other method dereferences without checks.
 */
public class MainActivity extends AppCompatActivity {
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private Button actionButton;
    private ImageView statusImage;
    /**
     * Set to this activity in onCreate; passed to KodiInstallChecker and XmlFileHelper and used
     * for drawable lookups, so it must be assigned before requestStoragePermission can reach
     * checkKodiStatus.
     */
    private Context context;
    /**
     * Replaced with a new Handler each time the state enters 5; each one posts a single delayed
     * runnable that moves the state on to 2.
     */
    private Handler handler;
    private RelativeLayout adLayout;
    private UnifiedNativeAd nativeAd;
    /**
     * Holds "", "close" or "rate" across a trip out of the app; onResume reads it to decide
     * whether to ask if Kodi was closed or to thank the user for rating.
     */
    private String pendingAction = "";
    /**
     * Number of filename elements found in the XML by the last readXmlPlayerCount; 20 or more
     * counts as fully enabled.
     */
    private int playerCount = 0;
    private boolean buttonClicked = false;
    private PrefsStore prefs;
    /**
     * Incremented by onUserAction on each counted tap, dialog choice or back press; ad reloads are
     * keyed to multiples of six.
     */
    private int actionCount = 0;
    /**
     * Mirrors the persisted "dontShow" preference, loaded in onCreate and set when the rate
     * dialog's OK is pressed; when true, back never shows the rate dialog.
     */
    private boolean dontShowAgain = false;
    /**
     * Chooses in refreshAd whether the ad request carries the npa extra; set from the consent
     * status in onCreate, the consent info callback and the consent form.
     */
    private boolean personalizedAds = false;

    /**
     * The click switch has cases only for 1, 2, 3, 4 and 6, so taps in states 0, 5 and 10 only
     * count an action. State 5 lasts 2800 ms before a posted runnable sets 2.
     */
    private int kodiState = 0;
    /* --Kodi States--
    0 = not defined
    1 = not installed
    2 = installed and started
    3 = installed and enabled
    4 = no permission
    5 = enabled, button show "opening kodi" unusable
    6 = installed but not enabled
    10 = error
    */


    //ADS
    private boolean adReady = false;
    /**
     * Kept in a field because the form's own listener calls back into it after loading; cleared
     * once the form closes.
     */
    private ConsentForm consentForm = null;

    /**
     * Wires each child view of the inflated layout into the ad view, then fills them from the ad.
     * Optional fields that are null hide their view: body, call to action, price, store, stars and
     * advertiser become INVISIBLE and keep their space, while a missing icon is GONE and frees it.
     * Only after setNativeAd does adReady change, which lets onUserAction start the next reload.
     */
    private void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.a());
        adView.getMediaView().setMediaContent(unifiedNativeAd.l());
        if (unifiedNativeAd.c() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.c());
        }
        if (unifiedNativeAd.e() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.e());
        }
        if (unifiedNativeAd.d() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    unifiedNativeAd.d().a());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (unifiedNativeAd.i() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(unifiedNativeAd.i());
        }
        if (unifiedNativeAd.h() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(unifiedNativeAd.h());
        }
        if (unifiedNativeAd.g() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(unifiedNativeAd.g().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (unifiedNativeAd.f() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.f());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(unifiedNativeAd);
        VideoController vc = unifiedNativeAd.j();
        // Marks the ad as ready once its video has ended, or at once if it has no video.
        if (vc.b()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void a() {
                    adReady = true;
                    Log.d("testache", "Video status: Video playback has ended.");
                    super.a();
                }
            });
        } else {
            adReady = true;
        }
    }

    /**
     * Non-cancelable, so the user must pick a button. isExit only affects "later", which then
     * closes the activity; OK never closes it. OK persists dontShow, counts an action, opens the
     * store page and sets pendingAction to "rate" for onResume.
     */
    private void showRateDialog(final boolean isExit) {
        new AlertDialog.Builder(MainActivity.this).
                setTitle(getString(R.string.app_name)).
                setIcon(R.mipmap.ic_launcher).
                setCancelable(false).
                setMessage(getString(R.string.exit_prompt)).
                setNegativeButton(getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isExit) finish();
                            }
                        }).
                setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.putBoolean("dontShow", true);
                                dontShowAgain = true;
                                Answers.getInstance().logCustom(new CustomEvent("Rate Pressed"));
                                onUserAction();
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    // The market: scheme needs a store app to resolve it;
                                    // startActivity throws when nothing can handle the intent, and
                                    // the catch retries with the https page.
                                    intent.setData(Uri.parse("market://details?id=" + getString(R.string.app_pck)));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.app_pck)));
                                    startActivity(intent);
                                }
                                // Set after the store is launched so that the onResume fired on
                                // return finds it and shows the rating snackbar.
                                pendingAction = "rate";
                            }
                        }).
                show();
    }

    /**
     * Returns false for a null context or when there is no active network; true means the active
     * network reports connected, not that any host is reachable.
     */
    private boolean checkNetworkConnection(Context context) {
        boolean connected = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected())) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Builds a loader whose success callback swaps in the new ad, populates it into the
     * placeholder frame and pins the ad's layout to the top of its parent. The request's
     * personalization follows the personalizedAds field; the parameter only reaches the video
     * options builder, and every caller in this class passes true.
     */
    private void refreshAd(boolean isPersonalized) {
        // Cleared for the length of a load so onUserAction cannot start a second load; it is set
        // again by populateAdView or by the failure callback.
        adReady = false;

        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                if (nativeAd != null) {
                    nativeAd.k();
                }
                nativeAd = unifiedNativeAd;
                FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
                // Inflated without a parent, so the view takes its layout params from the frame
                // when addView attaches it below.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                populateAdView(nativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
                // The ad container is given wrap-content params aligned to the parent's top once
                // an ad is shown.
                adLayout = findViewById(R.id.rl);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                adLayout.setLayoutParams(params);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .a(isPersonalized)
                .build();

        builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).build());

        // A failed load still sets adReady, so the next sixth counted action can retry the load.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
                             @Override
                             public void onAdFailedToLoad(int errorCode) {
                                 adReady = true;
                                 Log.d("testache", "Failed to load native ad: " + errorCode);
                             }
                         }
        ).build();
        Log.d("testache", "refreshAd, mPersonalizedAds " + personalizedAds);

        if (personalizedAds) {
            adLoader.loadAd(new AdRequest.Builder()
                    .build());
        } else {
            // Non-personalized requests attach the npa extra with value "1" to the AdMob adapter's
            // network extras.
            Bundle npa = new Bundle();
            npa.putString("npa", "1");

            adLoader.loadAd(new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, npa)
                    .build());
        }
    }

    /**
     * Must run before setSupportActionBar and before any snackbar, since rootLayout anchors every
     * snackbar.
     */
    private void bindViews() {

        rootLayout = findViewById(R.id.view);
        toolbar = findViewById(R.id.toolbar);
        actionButton = findViewById(R.id.btn);
        statusImage = findViewById(R.id.image);

    }

    /**
     * When write permission is missing, the state becomes 4 and the same request is sent in both
     * branches with code 123; the answer arrives in onRequestPermissionsResult. When it is already
     * granted, the Kodi check runs at once.
     */
    private void requestStoragePermission() {
        //Check read/write permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            kodiState = 4;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                kodiState = 4;
                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        123);
            } else {
                kodiState = 4;
                //And finally ask for the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        123);
            }
        } else {
            checkKodiStatus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 123 is handled. An empty grantResults, as when the request is interrupted,
        // counts as a denial, and state 4 makes the next button tap ask again.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //now check Kodi
                    checkKodiStatus();

                } else {
                    kodiState = 4; //"no permission for files"
                }
                return;
            }
        }
    }

    /**
     * Not installed gives state 1 with the not-installed text. Installed with the Kodi folder
     * present gives state 3 and the enable text; state 2 with the not-started text is reached only
     * while the folder is still missing.
     */
    private void checkKodiStatus() {
        String pkg = "org.xbmc.kodi";

        if (!KodiInstallChecker.isAppInstalled(pkg, context)) {
            kodiState = 1;
            actionButton.setText(getString(R.string.kodi_not_installed));
        } else { //installed, don't know yet if enabled
            if (!KodiInstallChecker.isKodiFolderPresent()) {
                Log.d("testache", "kodi folder is not found proceed to create it in /Android/data/org.xbmc.kodi/files/.kodi/userdata/");
                if (KodiInstallChecker.isKodiFolderPresent()) {
                    kodiState = 3;
                    actionButton.setText(getString(R.string.kodi_enable));
                } else {
                    kodiState = 2;
                    actionButton.setText(getString(R.string.kodi_not_started));
                }
            } else {
                kodiState = 3;
                actionButton.setText(getString(R.string.kodi_enable));
            }
        }
    }

    /**
     * A readable existing XML is counted to see how many players it enables; a missing or
     * unreadable one is replaced from assets. Any exception, such as a storage access failure,
     * sets error state 10 and logs the message to Answers.
     */
    private void checkXmlFile() {
        try {

            // The same path is built in readXmlPlayerCount, deleteXmlFile and copyXmlFiles; a
            // change to it must be made in all four places.
            File xmlFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/org.xbmc.kodi/files/.kodi/userdata/playercorefactory.xml");
            if (xmlFile.exists() && xmlFile.canRead()) { //xml file exists in kodi, go read it
                readXmlPlayerCount();
            } else { //xml is missing or unreadable, copy from assets folder
                copyXmlFiles();
            }
        } catch (Exception e) {
            kodiState = 10;
            Answers.getInstance().logCustom(new CustomEvent("Error check_xml " + e.toString()));
            actionButton.setText("An error occured, cannot continue");
        }
    }


    /**
     * Parses the XML and counts every "filename" element anywhere in the document, at any depth. A
     * parse or I/O failure sets state 10 and shows the error text.
     */
    private void readXmlPlayerCount() {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            File xml = new File(Environment.getExternalStorageDirectory() + "/Android/data/org.xbmc.kodi/files/.kodi/userdata/playercorefactory.xml");
            Document doc = dBuilder.parse(xml);
            doc.getDocumentElement().getChildNodes();

            NodeList filenameNodes = doc.getElementsByTagName("filename");
            playerCount = filenameNodes.getLength();
            // For example, 12 filename elements give state 6 and the text "<app name> is enabled
            // for 12 players, enable it for 20?", and the next tap copies the asset XML. 20 or
            // more enter state 5.
            if (playerCount < 20) {
                actionButton.setText(getString(R.string.app_name) + " is enabled for " + playerCount + " players, enable it for 20?");
                kodiState = 6; //installed, but not enabled
            } else {
                actionButton.setText(getString(R.string.kodi_enabled_20));
                Snackbar.make(rootLayout, getString(R.string.kodi_open), Snackbar.LENGTH_LONG).show();
                showEnabledIcon();
                kodiState = 5;

                // After 2800 ms the runnable switches the button to the start text and sets state
                // 2, so the next tap launches Kodi.
                handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        Log.d("testache", "all ok, start kodi");
                        actionButton.setText(getString(R.string.kodi_start));
                        kodiState = 2;
                    }
                };
                handler.postDelayed(runnable, 2800);
            }

        } catch (Exception e) {
            kodiState = 10;
            Answers.getInstance().logCustom(new CustomEvent("Error read_xml " + e.toString()));
            Log.d("testache", "Exception:" + e.toString());
            actionButton.setText("An error occured, cannot continue");
        }
    }

    /**
     * Both branches load the same drawable; ContextCompat is used from Lollipop on, and the older
     * Resources call is used below it.
     */
    private void showEnabledIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.enabled));
        } else {
            statusImage.setImageDrawable(getResources().getDrawable(R.drawable.enabled));
        }
    }

    /**
     * Counterpart of showEnabledIcon, loading the disabled drawable with the same version split.
     */
    private void showDisabledIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.disabled));
        } else {
            statusImage.setImageDrawable(getResources().getDrawable(R.drawable.disabled));
        }
    }

    /**
     * Any exception from the helper sets state 10 and the error text; showDisableDialog checks for
     * state 10 right after this call.
     */
    private void deleteXmlFile() {
        try {
            String src = Environment.getExternalStorageDirectory() + "/Android/data/org.xbmc.kodi/files/.kodi/userdata/playercorefactory.xml";
            XmlFileHelper.deleteFile(context, src);
        } catch (Exception e) {
            kodiState = 10;
            actionButton.setText("An error occured, cannot continue");
            Answers.getInstance().logCustom(new CustomEvent("Error delete_xml " + e.toString()));
        }

    }

    /**
     * Copies every file in the "test" asset folder to the one destination path, then shows the
     * enabled state: state 5, then 2 after 2800 ms. With no files listed the loop does nothing and
     * the enabled state is still shown. Any exception sets state 10 instead.
     */
    private void copyXmlFiles() {
        try {
            String[] files = context.getAssets().list("test");
            for (String filename : files) {
                String src = "test/" + filename;
                String dest = Environment.getExternalStorageDirectory() + "/Android/data/org.xbmc.kodi/files/.kodi/userdata/playercorefactory.xml";
                XmlFileHelper.copyAsset(context, src, dest);
            }
            actionButton.setText(getString(R.string.kodi_enabled_20));
            Snackbar.make(rootLayout, getString(R.string.kodi_open), Snackbar.LENGTH_LONG).show();
            showEnabledIcon();
            kodiState = 5;

            handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    Log.d("testache", "all ok, start kodi");
                    actionButton.setText(getString(R.string.kodi_start));
                    kodiState = 2;
                }
            };
            handler.postDelayed(runnable, 2800);
        } catch (Exception e) {
            kodiState = 10;
            actionButton.setText("An error occured, cannot continue");
            Answers.getInstance().logCustom(new CustomEvent("Error copy_xml " + e.toString()));
        }

    }

    /**
     * Puts the current consent status in the message. Reset sets the status to UNKNOWN and
     * restarts the activity, so onCreate runs the consent check again. With the stored EEA flag
     * false, checkConsentStatus forces PERSONALIZED again, so the form can reappear only when that
     * flag is true or not yet stored.
     */
    private void showConsentDialog() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        ConsentStatus status = consentInformation.g();

        new AlertDialog.Builder(MainActivity.this).
                setTitle(getString(R.string.action_consent)).
                setIcon(R.mipmap.ic_launcher).
                setCancelable(false).
                setMessage(getString(R.string.consentmsg1) + " " + status + getString(R.string.consentmsg2)).
                setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).
                setPositiveButton(R.string.reset,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resetConsent();
                                // finish only schedules the close, so getIntent and startActivity
                                // still run on this instance and relaunch it with the same intent.
                                finish();
                                Intent intent = getIntent();
                                startActivity(intent);
                            }
                        }).
                show();
    }

    /**
     * Reloads the ad on the 6th, 12th, 18th and later multiples of six; a multiple reached while a
     * load is still running is skipped and is not retried until the next multiple.
     */
    private void onUserAction() {
        actionCount++;
        if (actionCount % 6 == 0) {
            if (adReady) {
                refreshAd(true);
            }
        }
    }

    /**
     * Outside the EEA the status is forced to PERSONALIZED. The EEA flag is stored so
     * checkConsentStatus can skip this request on later launches. Only UNKNOWN opens the form;
     * the other statuses load the ad that onCreate left waiting for this answer. A
     * failed update leaves the status as it was, so the next launch asks again.
     */
    private void requestConsentInfo() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = {"pub-0000000000000000"};
        if (publisherIds[0].equals("")) {
            Log.d("testache", "Set Publisher Ids in Config.java");
        }
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                boolean isEea = consentInformation.f();
                prefs.putBoolean("key_consent_in_eea", isEea);

                if (!isEea) {
                    //Don't show GDPR dialog when outside EEA
                    consentStatus = ConsentStatus.PERSONALIZED;
                    consentInformation.setConsentStatus(consentStatus);
                }

                switch (consentStatus) {
                    case PERSONALIZED:
                        personalizedAds = true;
                        refreshAd(true);
                        break;
                    case NON_PERSONALIZED:
                        personalizedAds = false;
                        refreshAd(true);
                        break;
                    case UNKNOWN:
                        showConsentForm();
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
            }
        });
    }

    /**
     * Builds the consent form with the privacy URL and loads it with a(). consentForm must be
     * assigned before the listener's a() callback runs, because that callback dereferences the
     * field to call b().
     */
    private void showConsentForm() {

        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy.example/policy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void a() {
                        try {
                            // Skipped once the activity is finishing; any exception from the form
                            // call is printed and ignored.
                            if (!isFinishing()) {
                                consentForm.b();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConsentFormError(String s) {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The ad-free choice wins over any status: the store opens and the
                        // activity closes. Otherwise a decided status sets personalizedAds and
                        // loads an ad, and any other status loads nothing.
                        if (userPrefersAdFree) {
                            openPaidVersion();
                            finish();
                        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                            personalizedAds = true;
                            refreshAd(true);
                        } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            personalizedAds = false;
                            refreshAd(true);
                        }
                        consentForm = null;
                    }

                    @Override
                    public void b() {

                    }
                })
                .a().b().c();
        consentForm.a();
    }

    /**
     * "It's closed" goes straight to checkXmlFile. "Close it" opens the system app-details page
     * for org.xbmc.kodi so the user can stop it there; the user's return is handled in onResume.
     */
    public void showCloseKodiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Close Kodi");
        builder.setMessage(getString(R.string.kodi_close));
        builder.setNeutralButton("It's closed", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
                dialog.dismiss();
                checkXmlFile();
            }
        });
        builder.setPositiveButton("Close it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
                //playing with xml files can only be done when kodi is closed, closing it here...
                pendingAction = "close";
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK opens the settings screen in its own task instead of this
                    // activity's.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.fromParts("package", "org.xbmc.kodi", null);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Snackbar.make(rootLayout, "Kodi could not be closed!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before onCreate inflates anything, lets Calligraphy's context wrapper
        // handle every view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * "Yes" deletes the XML and returns to state 3, so the next tap walks through the enable flow
     * again. A failed delete leaves its error state.
     */
    public void showDisableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Disable " + getString(R.string.app_name));
        builder.setMessage("Do you want to disable " + getString(R.string.app_name) + "?");
        builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
                //delete xml
                deleteXmlFile();
                if (kodiState == 10) return; // the delete failed and shows its error
                showDisabledIcon();
                actionButton.setText(getString(R.string.kodi_enable));
                Snackbar.make(rootLayout, getString(R.string.kodi_disabled), Snackbar.LENGTH_LONG).show();
                // Set last, after a successful delete, so the next tap on the button starts the
                // close-and-enable flow again.
                kodiState = 3;
            }
        });
        builder.show();
    }

    /**
     * Shown by onResume after the "close" trip. "Yes" copies the asset XML directly without
     * counting the existing file; "No" sets state 3, so the next tap reopens the close dialog.
     */
    public void showKodiClosedCheck() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Close Kodi");
        builder.setMessage("Did you closed Kodi?");
        builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
                kodiState = 3;
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
                copyXmlFiles();
            }
        });
        builder.show();
        // Cleared as soon as the dialog is shown, so a later resume does not open it a second
        // time.
        pendingAction = "";
    }

    /**
     * Informational only; OK counts one user action.
     */
    public void showHowToDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.action_howto) + " enable " + getString(R.string.app_name));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("It can be enabled in 3 easy steps:\n\n1) Close Kodi\n2) Enable " + getString(R.string.app_name) + "\n" + "3) Open Kodi and long tap a video");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onUserAction();
            }
        });
        builder.show();
    }

    /**
     * A missing EEA flag defaults to true, so a first launch takes the EEA path. Outside the EEA
     * the status is forced to PERSONALIZED and its ordinal is stored as a string. Inside, the
     * debug geography is set to EEA, and only an undecided status starts requestConsentInfo.
     */
    public void checkConsentStatus() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());

        if (!prefs.getBoolean("key_consent_in_eea", true)) {
            //Don't show GDPR dialog when outside EEA
            prefs.putString("key_consent_status", String.valueOf(ConsentStatus.PERSONALIZED.ordinal()));
            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
        } else {
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
            ConsentStatus consentStatus = consentInformation.g();

            if (consentStatus != ConsentStatus.PERSONALIZED && consentStatus != ConsentStatus.NON_PERSONALIZED) {
                requestConsentInfo();
            }
        }

    }

    /**
     * The toast shows first, then the store page opens, with the same market-then-https fallback
     * as the rate dialog.
     */
    public void openPaidVersion() {
        Toast.makeText(MainActivity.this, "Ad-free version is not available yet!", Toast.LENGTH_SHORT).show();
        Answers.getInstance().logCustom(new CustomEvent("clicked openPaidVersion"));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_pck))));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.app_pck))));
        }
    }

    /**
     * Changes only the SDK's stored status; showConsentDialog restarts the activity so the new
     * status takes effect.
     */
    public void resetConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
    }

    /**
     * Every back press counts an action. nextInt(3) returns 0, 1 or 2, so about one press in three
     * reaches the rate dialog, and then only while dontShowAgain is false; all other cases close
     * the activity.
     */
    @Override
    public void onBackPressed() {
        onUserAction();
        Random rand = new Random();
        int chance = rand.nextInt(3);
        if (chance == 0) {
            if (dontShowAgain) {
                finish();
            } else {
                showRateDialog(true);
            }
        } else {
            finish();
        }
    }

    /**
     * Order matters: context and prefs first, then views, then the consent and ad setup, then the
     * permission check that can run the Kodi check and change the button text, and last the click
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("testache", "----------APP STARTED-------------");

        context = this;
        prefs = PrefsStore.getInstance(this);
        dontShowAgain = prefs.getBoolean("dontShow", false);

        bindViews();

        setSupportActionBar(toolbar);

        //Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });

        // Exceptions from the consent code are swallowed so that the permission and Kodi checks
        // below still run.
        try {
            //Ads
            checkConsentStatus();
            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            // Read after checkConsentStatus, so a status forced to PERSONALIZED outside the EEA
            // loads an ad at once; UNKNOWN leaves loading to the requestConsentInfo callback or
            // the form.
            if (consentInformation.g() == ConsentStatus.PERSONALIZED) {
                personalizedAds = true;
                refreshAd(true);
            } else if (consentInformation.g() == ConsentStatus.NON_PERSONALIZED) {
                personalizedAds = false;
                refreshAd(true);
            } else if (consentInformation.g() == ConsentStatus.UNKNOWN) {
                //wait for request to return, then show ad
            }
        } catch (Exception e) {
        }

        // Check for permission to write to files
        requestStoragePermission();

        // The result only shows a snackbar; the Kodi and ad flows go ahead either way.
        boolean isConnected = checkNetworkConnection(this);
        if (!isConnected) {
            Snackbar.make(rootLayout, "Internet connection not available!", Snackbar.LENGTH_LONG).show();
        }

        // In state 2 a tap on the image offers to disable; in other states it runs the button's
        // click handler, which counts the action itself.
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (kodiState == 2) { //kodi is started and enabled
                    showDisableDialog();
                } else { //show button status effect
                    actionButton.performClick();
                }
            }
        });

        // Each tap counts an action and then acts on the current kodiState.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUserAction();


                if (!buttonClicked) {
                    buttonClicked = true;
                }

                switch (kodiState) {
                    case 1: //Kodi not installed
                        actionButton.setText(getString(R.string.kodi_not_installed));
                        Snackbar.make(rootLayout, getString(R.string.kodi_not_installed_tip), Snackbar.LENGTH_LONG).show();
                        break;
                    case 2: //Kodi installed and started
                        // open kodi
                        Log.d("testache", "case 2 = opening kodi");
                        // Any exception while launching is logged to Answers and shows the error
                        // text; kodiState stays 2, so the next tap tries again.
                        try {
                            actionButton.setText(getString(R.string.kodi_enabled_20));
                            Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage("org.xbmc.kodi");
                            startActivity(launchIntent);
                        } catch (Exception e) {
                            Answers.getInstance().logCustom(new CustomEvent("Error opening kodi " + e.toString()));
                            actionButton.setText("An error occured, cannot continue");
                        }
                        break;

                    case 3: //Kodi installed and enabled
                        //Show close Kodi dialog and after it started check again, & enable
                        showCloseKodiDialog();
                        break;
                    case 4: //No permission
                        requestStoragePermission();
                        break;
                    case 6: //Kodi installed but enabled for fewer than 20 players, need to copy new xml
                        copyXmlFiles();
                        break;
                }
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each item is tested separately; how-to does not count an action, while consent and privacy
     * do. The superclass result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_howto) {
            showHowToDialog();
        }
        if (id == R.id.action_consent) {
            onUserAction();
            showConsentDialog();
        }
        if (id == R.id.action_privacy) {
            onUserAction();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")));
            } catch (Exception e) {
                Snackbar.make(rootLayout, "Cannot open link: https://privacy.example/policy", Snackbar.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on first start too, when pendingAction is "" and nothing happens. "close" is cleared
     * inside showKodiClosedCheck and "rate" is cleared here, so each trip is handled once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (pendingAction.equals("close")) {
            Log.d("testache", "user came back from close dialog");
            showKodiClosedCheck();
        } else if (pendingAction.equals("rate")) {
            Log.d("testache", "user came back from rate dialog");
            Snackbar.make(rootLayout, getString(R.string.rating), Snackbar.LENGTH_LONG).show();
            pendingAction = "";
        }
    }

}

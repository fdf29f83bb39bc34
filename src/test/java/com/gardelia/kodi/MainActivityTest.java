/*
 * Robolectric tests that drive MainActivity through its main button, dialogs, menu, status image
 * and ad placeholder, then check the resulting texts, files, intents and logged events. setUp
 * grants the storage permission, and each test may install Kodi and its userdata folder through
 * StartApp's helpers before launching. Tests launch with launch, or with launchConsented when a
 * stored consent status should skip the consent form. After every launch, tap and button press the
 * main looper is idled, so posted work and dialogs settle before anything is asserted. Player
 * counts are the number of <filename> tags in playercorefactory.xml.
 */
package com.gardelia.kodi;

import static com.gardelia.kodi.StartApp.installKodi;
import static com.gardelia.kodi.StartApp.kodiFile;
import static com.gardelia.kodi.StartApp.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void launch() {
        // setup() runs the activity through create, start, resume and visible. Each call replaces
        // controller and activity, so every helper below acts only on the newest activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Launches with a stored consent, so no consent form opens. */
    private void launchConsented() {
        // ConsentInformation keeps this in its own preferences, and the consent update the
        // activity requests reads it back.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        launch();
    }

    private void returnToApp() {
        // Pausing and resuming mimics leaving for another app and coming back, which is when the
        // activity asks "Did you closed Kodi?".
        controller.pause().resume();
        idle();
    }

    private void idle() {
        // Runs only the tasks already due on the main looper; delayed posts need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private Dialog dialog() {
        // Returns the most recently created dialog even if it has been dismissed, so callers rely
        // on the expected dialog being the last one opened.
        return ShadowDialog.getLatestDialog();
    }

    private String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses android.R.id.button1 (positive), button2 (negative) or button3 (neutral). */
    private void press(int button) {
        // Idling after the click lets the dialog's handler and anything it posts finish before the
        // test looks.
        dialog().findViewById(button).performClick();
        idle();
    }

    private int players(File xml) throws IOException {
        // A limit of -1 keeps trailing empty pieces, so n tags always give n+1 pieces. For
        // example, "a<filename>b<filename>" splits into 3 pieces and counts 2.
        return new String(Files.readAllBytes(xml.toPath())).split("<filename>", -1).length - 1;
    }

    private void writePlayers(int count) throws IOException {
        // Overwrites the file with count minimal player entries of one <filename> each, so
        // players() then returns count; writePlayers(12) reads back as 12.
        try (FileWriter writer = new FileWriter(kodiFile("playercorefactory.xml"))) {
            writer.write("<playercorefactory><players>");
            for (int i = 0; i < count; i++) {
                writer.write("<player name=\"p" + i + "\"><filename>p" + i + "</filename></player>");
            }
            writer.write("</players></playercorefactory>");
        }
    }

    private int statusImage() {
        // Gives the drawable resource the status image was built from, such as R.drawable.enabled
        // after enabling.
        return shadowOf(((ImageView) activity.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    private Intent nextStarted() {
        // Each call takes one intent off the queue of started activities, and returns null once
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean answersLogged(String event) {
        // Answers logs each custom event name under the tag "Answers". Names are matched by
        // prefix, so any event name that begins with the given text counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            if (item.msg.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    /** Enables with "It's closed" and waits out the 2.8 s, leaving the button on kodi_start. */
    private void enable() {
        tap(R.id.btn);
        press(android.R.id.button3);
        // 2800 ms matches the switch seen in the enable test: the button still shows
        // kodi_enabled_20 at 2000 ms and shows kodi_start by 2800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
    }

    private UnifiedNativeAdView shownAd() {
        FrameLayout placeholder = activity.findViewById(R.id.fl_adplaceholder);
        // The native ad view is the placeholder's first child; an empty placeholder means no ad
        // has been shown.
        return placeholder.getChildCount() == 0 ? null : (UnifiedNativeAdView) placeholder.getChildAt(0);
    }

    @Test
    public void startAsksForStoragePermissionUntilGranted() {
        // The permission is denied before launch, so the start takes the permission-request path.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchConsented();
        assertTrue(activity.getBaseContext() instanceof CalligraphyContextWrapper);
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_howto));
        // The first request object is kept so the test can later prove that a tap issued a new
        // request rather than reusing this one.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        // 123 is the request code the activity uses, and the results below must be delivered with
        // the same code.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // An empty results array is what a cancelled request delivers; the button then shows
        // storage_permission, and a tap asks again.
        activity.onRequestPermissionsResult(123, storage, new int[0]);
        tap(R.id.btn);
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.storage_permission), text(R.id.btn));

        // Granting moves on to the Kodi check, which finds no Kodi package installed.
        activity.onRequestPermissionsResult(123, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.kodi_not_installed), text(R.id.btn));
    }

    @Test
    public void kodiAbsentShowsTheInstallTip() {
        launchConsented();
        assertEquals(activity.getString(R.string.kodi_not_installed), text(R.id.btn));
        tap(R.id.btn);
        // The exact comparison also shows that no dialog is open, only the tip snackbar.
        assertEquals("snackbar: " + activity.getString(R.string.kodi_not_installed_tip) + "\n", shownTexts(activity));
    }

    @Test
    public void kodiNeverStartedIsStartedByATap() {
        // false installs the package and its launcher activity but no userdata folder, which gives
        // the kodi_not_started state.
        installKodi(false);
        launchConsented();
        assertEquals(activity.getString(R.string.kodi_not_started), text(R.id.btn));
        tap(R.id.btn);
        assertEquals("org.xbmc.kodi", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void enableWritesTheBundledPlayersThenOffersToOpenKodi() throws IOException {
        installKodi(true);
        launchConsented();
        assertEquals(activity.getString(R.string.kodi_enable), text(R.id.btn));
        tap(R.id.btn);
        assertEquals(activity.getString(R.string.kodi_close), dialogMessage());
        // The neutral button here is "It's closed", which writes the players file at once.
        press(android.R.id.button3);

        // The bundled file holds 20 players, and the snackbar that follows offers to open Kodi.
        assertEquals(20, players(kodiFile("playercorefactory.xml")));
        assertEquals(R.drawable.enabled, statusImage());
        assertEquals("snackbar: " + activity.getString(R.string.kodi_open) + "\n", shownTexts(activity));
        assertEquals(activity.getString(R.string.kodi_enabled_20), text(R.id.btn));
        // At 2000 ms the button still shows kodi_enabled_20, and a tap then starts nothing; by
        // 2800 ms it has switched to kodi_start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        tap(R.id.btn);
        assertEquals(activity.getString(R.string.kodi_enabled_20), text(R.id.btn));
        assertEquals(null, nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(activity.getString(R.string.kodi_start), text(R.id.btn));
    }

    @Test
    public void twentyPlayersAreKeptAndFewerAreUpgraded() throws IOException {
        installKodi(true);
        writePlayers(20);
        launchConsented();
        enable();
        assertEquals(20, players(kodiFile("playercorefactory.xml")));
        // The file written above has no "ExternalPlayer" text, so its absence here shows that
        // enabling kept the existing 20-player file instead of rewriting it.
        assertFalse(new String(Files.readAllBytes(kodiFile("playercorefactory.xml").toPath())).contains("ExternalPlayer"));
        assertEquals(activity.getString(R.string.kodi_start), text(R.id.btn));

        writePlayers(12);
        // The relaunch reads the new 12-player file. After "It's closed" the button offers the
        // upgrade, naming the current count, and one tap rewrites the file with 20 players.
        launchConsented();
        tap(R.id.btn);
        press(android.R.id.button3);
        assertEquals("External Players is enabled for 12 players, enable it for 20?", text(R.id.btn));
        tap(R.id.btn);
        assertEquals(20, players(kodiFile("playercorefactory.xml")));
        assertEquals(activity.getString(R.string.kodi_enabled_20), text(R.id.btn));
    }

    @Test
    public void closeItOpensKodiSettingsAndAsksOnReturn() throws IOException {
        installKodi(true);
        launchConsented();
        tap(R.id.btn);
        // The positive button opens the system app-details page for Kodi's package, instead of
        // writing anything.
        press(android.R.id.button1);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.xbmc.kodi", settings.getDataString());

        returnToApp();
        assertEquals("Did you closed Kodi?", dialogMessage());
        // On the return question the neutral button writes nothing. In the second round below, the
        // positive button confirms, and the file is written with 20 players.
        press(android.R.id.button3);
        assertFalse(kodiFile("playercorefactory.xml").exists());
        tap(R.id.btn);
        assertEquals(activity.getString(R.string.kodi_close), dialogMessage());
        press(android.R.id.button1);
        returnToApp();
        press(android.R.id.button1);
        assertEquals(20, players(kodiFile("playercorefactory.xml")));
    }

    @Test
    public void openKodiStartsItsLaunchIntentOrShowsTheError() {
        installKodi(true);
        launchConsented();
        enable();
        tap(R.id.btn);
        assertEquals("org.xbmc.kodi", nextStarted().getComponent().getPackageName());

        // Removing the launcher activity makes Kodi's launch intent unavailable, so the tap ends
        // in the error text and an "Error opening kodi" event.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.xbmc.kodi", "org.xbmc.kodi.Splash"));
        tap(R.id.btn);
        assertEquals("An error occured, cannot continue", text(R.id.btn));
        assertTrue(answersLogged("Error opening kodi"));
    }

    @Test
    public void theStatusImageDisablesAfterAsking() {
        installKodi(true);
        launchConsented();
        enable();
        tap(R.id.image);
        assertEquals("Do you want to disable External Players?", dialogMessage());
        // The neutral answer keeps the file and the enabled state; the positive answer below
        // deletes it and resets both the image and the button.
        press(android.R.id.button3);
        assertTrue(kodiFile("playercorefactory.xml").exists());
        assertEquals(activity.getString(R.string.kodi_start), text(R.id.btn));

        tap(R.id.image);
        press(android.R.id.button1);
        assertFalse(kodiFile("playercorefactory.xml").exists());
        assertEquals(R.drawable.disabled, statusImage());
        assertEquals(activity.getString(R.string.kodi_enable), text(R.id.btn));
        assertEquals("snackbar: " + activity.getString(R.string.kodi_disabled) + "\n", shownTexts(activity));
    }

    @Test
    public void menuShowsHowToAndOpensThePrivacyPage() {
        launchConsented();
        shadowOf(activity).clickMenuItem(R.id.action_howto);
        assertTrue(dialogMessage()
                .startsWith("It can be enabled in 3 easy steps"));
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/policy", privacy.getDataString());
    }

    @Test
    public void firstStartAsksForConsentThenLoadsTheChosenAd() {
        // No consent is stored, so the status is UNKNOWN and the consent form opens. Its positive
        // button stores PERSONALIZED, and the ad then loads as personalized.
        launch();
        press(android.R.id.button1);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).g());
        assertEquals("Personalized ad", ((TextView) shownAd().getHeadlineView()).getText());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // The second launch opens no new dialog because the stored status now skips the form.
        launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("Personalized ad", ((TextView) shownAd().getHeadlineView()).getText());
    }

    @Test
    public void outsideTheEeaAdsArePersonalized() {
        // With in_eea false, ConsentInformation.f() returns false; the form is skipped and the
        // status ends up PERSONALIZED without a dialog.
        app.getSharedPreferences("consent_information", Context.MODE_PRIVATE).edit().putBoolean("in_eea", false).commit();
        launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).g());
        assertEquals("Personalized ad", ((TextView) shownAd().getHeadlineView()).getText());

        // The activity records the location answer in PrefsStore under key_consent_in_eea, and a
        // relaunch still shows a personalized ad.
        assertFalse(PrefsStore.getInstance(app).getBoolean("key_consent_in_eea", true));
        launch();
        assertEquals("Personalized ad", ((TextView) shownAd().getHeadlineView()).getText());
    }

    @Test
    public void consentDialogShowsTheStatusAndResetAsksAgain() {
        launchConsented();
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        assertEquals("Your ad consent is NON_PERSONALIZED. Reset it to choose again.",
                dialogMessage());
        // Resetting puts the status back to UNKNOWN, finishes this activity and starts a new
        // MainActivity, which will ask for consent again.
        press(android.R.id.button1);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).g());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theAdFillsPresentAssetsAndHidesAbsentOnes() {
        launchConsented();
        UnifiedNativeAdView ad = shownAd();
        // The non-personalized headline follows from the NON_PERSONALIZED status that
        // launchConsented stored.
        assertEquals("Non-personalized ad", ((TextView) ad.getHeadlineView()).getText());
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.fl_adplaceholder)).getChildCount());
        assertEquals(View.VISIBLE, ad.getBodyView().getVisibility());
        assertEquals("Open", ((Button) ad.getCallToActionView()).getText());
        assertEquals(View.VISIBLE, ad.getIconView().getVisibility());
        assertEquals(4.5f, ((RatingBar) ad.getStarRatingView()).getRating(), 0f);
        // Price, store and advertiser, which the test ad lacks, are made INVISIBLE rather than
        // GONE, so they still take their layout space.
        assertEquals(View.INVISIBLE, ad.getPriceView().getVisibility());
        assertEquals(View.INVISIBLE, ad.getStoreView().getVisibility());
        assertEquals(View.INVISIBLE, ad.getAdvertiserView().getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.rl).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    }

    @Test
    public void withoutNetworkTheAppGoesOnAndTheSixthActionRetriesTheAd() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, ConsentInformation's update fails. The activity then shows the
        // connection snackbar, still reaches the Kodi check, and shows no ad.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launchConsented();
        assertEquals("snackbar: Internet connection not available!\n", shownTexts(activity));
        assertEquals(activity.getString(R.string.kodi_not_installed), text(R.id.btn));
        assertEquals(null, shownAd());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The ad retry counts actions: five taps after the network returns load nothing, and the
        // sixth loads an ad. The next five keep the same view, and the sixth after that replaces
        // it.
        for (int i = 0; i < 5; i++) {
            tap(R.id.btn);
        }
        assertEquals(null, shownAd());
        tap(R.id.btn);
        UnifiedNativeAdView first = shownAd();
        assertNotNull(first);
        for (int i = 0; i < 5; i++) {
            tap(R.id.btn);
        }
        assertSame(first, shownAd());
        tap(R.id.btn);
        assertNotSame(first, shownAd());
    }

    /** Back presses on fresh activities until one shows the rate dialog. */
    private void backUntilRatePrompt() {
        // Each try makes a fresh activity and presses back; an activity that is not finishing
        // means the rate dialog appeared instead. At about one chance in three per press, 60
        // misses in a row has odds near 3 in 10^11.
        for (int i = 0; i < 60; i++) {
            launchConsented();
            activity.onBackPressed();
            if (!activity.isFinishing()) {
                return;
            }
        }
    }

    @Test
    public void backShowsTheRatePromptAboutOnceInThreeUntilRated() {
        backUntilRatePrompt();
        assertEquals(activity.getString(R.string.exit_prompt), dialogMessage());
        // The negative answer closes the app without rating.
        press(android.R.id.button2);
        assertTrue(activity.isFinishing());

        backUntilRatePrompt();
        // The positive answer opens the store page, logs "Rate Pressed", and on return the
        // activity shows the rating snackbar.
        press(android.R.id.button1);
        assertEquals("market://details?id=com.gardelia.kodi", nextStarted().getDataString());
        assertTrue(answersLogged("Rate Pressed"));
        returnToApp();
        assertEquals("snackbar: " + activity.getString(R.string.rating) + "\n", shownTexts(activity));

        // Once rated, 30 back presses in a row all finish, so the prompt is no longer offered.
        for (int i = 0; i < 30; i++) {
            launch();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theAdFreeChoiceOpensTheStoreAndCloses() {
        launch();
        // On a first launch the consent form's neutral ad-free choice shows a toast, opens the
        // store page and finishes the activity.
        press(android.R.id.button3);
        assertEquals("Ad-free version is not available yet!", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.gardelia.kodi", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(answersLogged("clicked openPaidVersion"));
    }

    @Test
    public void fileErrorsStopTheFlowWithTheErrorText() throws IOException {
        installKodi(true);
        // An unclosed XML file makes reading it fail: the button shows the error text and "Error
        // read_xml" is logged.
        new FileWriter(kodiFile("playercorefactory.xml")).append("<playercorefactory><players>").close();
        launchConsented();
        tap(R.id.btn);
        press(android.R.id.button3);
        assertEquals("An error occured, cannot continue", text(R.id.btn));
        assertTrue(answersLogged("Error read_xml"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // In the error state a tap changes nothing and opens no dialog.
        tap(R.id.btn);
        assertEquals("An error occured, cannot continue", text(R.id.btn));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        kodiFile("playercorefactory.xml").delete();
        launchConsented();
        tap(R.id.btn);
        // The folder is empty once the file is gone, so delete removes it. Copying then fails
        // because FileOutputStream cannot create a file in a missing folder.
        kodiFile("").delete();
        press(android.R.id.button3);
        assertEquals("An error occured, cannot continue", text(R.id.btn));
        assertTrue(answersLogged("Error copy_xml"));

        kodiFile("").mkdirs();
        launchConsented();
        enable();
        // Removing the file first makes XmlFileHelper.deleteFile throw during disable, which gives
        // "Error delete_xml".
        kodiFile("playercorefactory.xml").delete();
        tap(R.id.image);
        press(android.R.id.button1);
        assertEquals("An error occured, cannot continue", text(R.id.btn));
        assertTrue(answersLogged("Error delete_xml"));
    }
}

/*
 * Shared helpers for the activity tests, plus one test that starts MainActivity in the ready state
 * and prints the toolbar title, button text and any dialog or snackbar text. installKodi registers
 * Kodi in Robolectric's package manager and can create its folder. kodiFile resolves paths in the
 * same folder KodiInstallChecker looks for. shownTexts builds the exact strings the tests compare.
 */
package com.gardelia.kodi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * The app's start on its host, Robolectric: MainActivity opens on a device with Kodi installed,
 * its userdata folder made and the storage permission granted, and what the screen then shows is
 * printed. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Installs Kodi with a launcher activity, and with its userdata folder when asked. */
    static void installKodi(boolean started) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo kodi = new PackageInfo();
        kodi.packageName = "org.xbmc.kodi";
        // Only the package name is set; installing it is enough for getPackageInfo to succeed, so
        // isAppInstalled returns true.
        packageManager.installPackage(kodi);
        ComponentName main = new ComponentName("org.xbmc.kodi", "org.xbmc.kodi.Splash");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets a launch-intent lookup for the package resolve to Splash.
        // Without it Kodi would count as installed but could not be opened.
        packageManager.addIntentFilterForActivity(main, filter);
        if (started) {
            // mkdirs creates every missing parent, and kodiFile("") is the userdata folder itself,
            // so isKodiFolderPresent becomes true.
            kodiFile("").mkdirs();
        }
    }

    /** A file in Kodi's userdata folder. */
    static File kodiFile(String name) {
        // This is the same path KodiInstallChecker builds by concatenating strings onto the
        // storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/org.xbmc.kodi/files/.kodi/userdata/" + name);
    }

    /** The text of the latest dialog and of the snackbar showing, if any. */
    static String shownTexts(MainActivity activity) {
        String texts = "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dismissed dialog, so isShowing keeps a closed dialog out of
        // the text.
        if (dialog != null && dialog.isShowing()) {
            texts += "dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText() + "\n";
        }
        // The snackbar text view is looked up in the activity's views, and it is null when no
        // snackbar is attached; the dialog text always comes first in the result.
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbar != null) {
            texts += "snackbar: " + snackbar.getText() + "\n";
        }
        return texts;
    }

    @Test
    public void start() {
        installKodi(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the posted consent update and the work it triggers before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("button: " + ((Button) activity.findViewById(R.id.btn)).getText());
        System.out.print(shownTexts(activity));
    }
}

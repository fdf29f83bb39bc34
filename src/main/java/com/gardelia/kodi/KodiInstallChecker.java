/*
 * Answers two checks by asking the package manager about a package name and by looking for Kodi's
 * userdata folder on external storage.
 */
package com.gardelia.kodi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * Tells whether an app is installed, and whether Kodi has made its userdata folder, which it does
 * on its first start.
 */
public class KodiInstallChecker {

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flag 0 asks for no extra package details; the only thing that matters is whether the
            // lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isKodiFolderPresent() {
        // The path is built from the external storage root, and it matches the folder
        // StartApp.kodiFile("") creates in the tests.
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/org.xbmc.kodi/files/.kodi/userdata").exists();
    }
}

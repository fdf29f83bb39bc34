/*
 * Copies an asset byte for byte into a file path and deletes a file by path, turning a refused
 * delete into an IOException.
 */
package com.gardelia.kodi;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a bundled asset to a file and deletes files. Failures are thrown to the caller.
 */
public class XmlFileHelper {

    public static void copyAsset(Context context, String assetPath, String destPath) throws IOException {
        // Try-with-resources closes both streams even when a read or write throws. An existing
        // file at destPath is overwritten, and a missing parent folder makes FileOutputStream
        // throw, which the tests use to produce "Error copy_xml".
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void deleteFile(Context context, String path) throws IOException {
        // File.delete returns false rather than throwing when the file is missing or cannot be
        // removed, so both cases surface here as the same IOException.
        if (!new File(path).delete()) {
            throw new IOException("Cannot delete " + path);
        }
    }
}

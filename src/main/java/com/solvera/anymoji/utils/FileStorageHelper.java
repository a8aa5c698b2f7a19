/*
 * Copies a raw resource into a folder on disk, streaming it in 8 KB blocks.
 */
package com.solvera.anymoji.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies out of the app's resources.
 */
public final class FileStorageHelper {

    private FileStorageHelper() {
    }

    /**
     * Copies a res/raw resource to destDir/fileName, creating destDir. Returns false when the copy
     * failed; an existing file is overwritten.
     */
    public static boolean copyFilesFromRaw(Context context, int rawId, String fileName, String destDir) {
        File dir = new File(destDir);
        // An existing folder is used as it is; the result is false only when a missing folder
        // cannot be made.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // try-with-resources closes both streams whether the copy finishes or throws. Any
        // exception, such as an unknown resource id or a write error, ends in false.
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

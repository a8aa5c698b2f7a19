/*
 * Builds paths of folders in the app's internal files directory, holding only an application-wide
 * context.
 */
package com.solvera.anymoji.utils;

import android.content.Context;

import com.solvera.anymoji.app.AnymojiApplication;

import java.io.File;

/**
 * App-private folders. newInstance accepts a null context (a fragment's field initializer runs
 * before it is attached) and then uses the application.
 */
public class BoomojiFileManager {

    private final Context mContext;

    private BoomojiFileManager(Context context) {
        mContext = context;
    }

    public static BoomojiFileManager newInstance(Context context) {
        // Only the application context is kept, so the manager never holds an activity alive.
        return new BoomojiFileManager(context != null ? context.getApplicationContext() : AnymojiApplication.Companion.getInstance());
    }

    /** Folder of the videos copied from res/raw, ending in "/"; created if missing. */
    public String getRawVideoPath() {
        File dir = new File(mContext.getFilesDir(), "raw_video");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}

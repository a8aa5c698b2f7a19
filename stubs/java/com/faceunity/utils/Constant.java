// Stand-in for FaceUnity's Constant (not served): written from this app's callers; real folders on shared external storage (DCIM/Camera for captures, anymoji/filter for share images).
package com.faceunity.utils;

import android.os.Environment;

import java.io.File;

public class Constant {
    /** Camera timestamps are nanoseconds; one millisecond is this many. */
    public static final long NANO_IN_ONE_MILLI_SECOND = 1000000L;

    public static final String cameraFilePath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + File.separator + "Camera" + File.separator;

    public static final String photoFilePath = cameraFilePath;

    /** Ends with a separator: callers append a file name. */
    public static final String FILTER_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "anymoji" + File.separator + "filter" + File.separator;
}

// Stand-in for FaceUnity's FileUtils (not served): written from this app's callers; really copies a stream or a file to a target file.
package com.faceunity.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Copies the stream into the file (parent folders created) and closes the stream. */
    public static void copyFile(InputStream in, File target) throws IOException {
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        copyFile(new FileInputStream(source), target);
    }
}

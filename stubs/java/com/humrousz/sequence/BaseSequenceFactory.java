// Stand-in for humrousz's BaseSequenceFactory (not served): written from this app's callers; reads the whole image stream into a sequence.
package com.humrousz.sequence;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseSequenceFactory {

    BaseSequenceFactory() {
    }

    /** Reads and closes the stream; an unreadable stream gives an empty sequence (nothing is drawn). */
    public BaseAnimationSequence createSequence(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w("BaseSequenceFactory", "cannot read image", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
        return new BaseAnimationSequence(out.toByteArray());
    }
}

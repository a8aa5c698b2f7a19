// Stand-in for Vungle's SDK (not served): written from this app's callers; there is no ad service, so playAd always reports onError.
package com.vungle.warren;

public class Vungle {

    /** settings is the SDK's AdConfig (unused here; the app passes null). */
    public static void playAd(String id, Object settings, PlayAdCallback listener) {
        if (listener != null) {
            listener.onError(id, new IllegalStateException("Vungle ads are not available in this build"));
        }
    }
}

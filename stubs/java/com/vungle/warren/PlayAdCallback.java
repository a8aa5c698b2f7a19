// Stand-in for Vungle's PlayAdCallback (not served): written from this app's callers; playback callbacks of one ad.
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String id);

    void onAdEnd(String id, boolean completed, boolean isCTAClicked);

    void onError(String id, Throwable throwable);
}

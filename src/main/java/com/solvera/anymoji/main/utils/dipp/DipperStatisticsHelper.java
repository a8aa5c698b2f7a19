/*
 * Passes the given event name unchanged to FlurryAgent.logEvent; any exception is printed, never
 * thrown to the caller.
 */
package com.solvera.anymoji.main.utils.dipp;

import com.flurry.android.FlurryAgent;

/**
 * Statistics for the invite-link task; each call logs one Flurry event.
 */
public final class DipperStatisticsHelper {

    private DipperStatisticsHelper() {
    }

    public static void clickP2AFirstApp(String eventName) {
        try {
            FlurryAgent.logEvent(eventName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

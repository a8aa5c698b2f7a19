// Stand-in for TikTok's open SDK TikTokOpenApiFactory (not served): written from this app's callers; keeps the config and hands out an api whose share() always fails (returns false), since no TikTok share host can be reached.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public class TikTokOpenApiFactory {
    private static TikTokOpenConfig sConfig;

    public static boolean init(TikTokOpenConfig config) {
        if (config == null || config.clientKey == null || config.clientKey.length() == 0) {
            return false;
        }
        sConfig = config;
        return true;
    }

    /**
     * The activity argument is ignored here; the SDK's api uses it to hand the share request to
     * the TikTok app.
     */
    public static TikTokOpenApi create(Activity activity) {
        return new TikTokOpenApi() {
            @Override
            public boolean share(Share.Request request) {
                Log.w("TikTokOpenApi", "share not available (stand-in SDK, configured=" + (sConfig != null) + ")");
                return false;
            }
        };
    }
}

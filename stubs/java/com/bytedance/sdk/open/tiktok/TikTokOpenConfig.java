// Stand-in for TikTok's open SDK TikTokOpenConfig (not served): written from this app's callers; holds the client key.
package com.bytedance.sdk.open.tiktok;

public class TikTokOpenConfig {
    public String clientKey;

    public TikTokOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}

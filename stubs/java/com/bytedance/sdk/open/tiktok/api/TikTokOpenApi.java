// Stand-in for TikTok's open SDK TikTokOpenApi (not served): written from this app's callers; the share entry point.
package com.bytedance.sdk.open.tiktok.api;

import com.bytedance.sdk.open.aweme.share.Share;

public interface TikTokOpenApi {
    boolean share(Share.Request request);
}

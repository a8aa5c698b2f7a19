// Stand-in for TikTok's open SDK MediaContent (not served): written from this app's callers; holds the media object to share.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public VideoObject mMediaObject;
}

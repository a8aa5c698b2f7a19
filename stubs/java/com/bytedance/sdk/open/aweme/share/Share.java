// Stand-in for TikTok's open SDK Share (not served): written from this app's callers; the share request carrying the media content.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;

public class Share {

    public static class Request extends BaseReq {
        public MediaContent mMediaContent;

        public Request() {
        }
    }
}

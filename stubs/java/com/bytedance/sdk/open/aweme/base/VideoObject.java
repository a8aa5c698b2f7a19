// Stand-in for TikTok's open SDK VideoObject (not served): written from this app's callers; the local video paths to share.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject {
    public ArrayList<String> mVideoPaths;
}

// Stand-in for TikTok's open SDK BaseResp (not served): written from this app's callers; base type of responses.
package com.bytedance.sdk.open.aweme.common.model;

public class BaseResp {
}

// Stand-in for TikTok's open SDK BaseReq (not served): written from this app's callers; base type of requests.
package com.bytedance.sdk.open.aweme.common.model;

public class BaseReq {
}

// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a request sent to WeChat with IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

/**
 * Empty in this stub, unlike the WeChat SDK's BaseReq, which has the transaction and openId fields
 * and an abstract getType.
 */
public abstract class BaseReq {
}

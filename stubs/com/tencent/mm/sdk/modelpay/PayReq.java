// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a payment request with the server's prepay values.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}

// Stand-in for the QQ sign-in and share SDK (the QQ app is not rebuilt here): an error answer.
package com.tencent.tauth;

public class UiError {

	/**
	 * Only errorMessage here; the QQ SDK's UiError also carries errorCode and errorDetail.
	 */
	public String errorMessage;
}

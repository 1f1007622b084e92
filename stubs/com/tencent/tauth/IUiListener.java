// Stand-in for the QQ sign-in and share SDK (the QQ app is not rebuilt here): how Tencent answers.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}

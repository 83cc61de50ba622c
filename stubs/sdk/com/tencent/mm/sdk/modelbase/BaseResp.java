// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): registries serve only com.tencent.mm.opensdk, not the package the app imports.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	// 1 = sign-in (SendAuth), 2 = message sent (SendMessageToWX)
	public abstract int getType();
}

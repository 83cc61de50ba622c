// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): registries serve only com.tencent.mm.opensdk, not the package the app imports.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPIStandIn();
	}
}

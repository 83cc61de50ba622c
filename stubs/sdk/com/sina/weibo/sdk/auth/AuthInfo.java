// Stand-in for the old Weibo 3.x share SDK (com.sina.weibo.sdk): the served 11.x SDK lacks this API and needs ARM-only native libraries.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public final String appKey;
	public final String redirectUrl;
	public final String scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}

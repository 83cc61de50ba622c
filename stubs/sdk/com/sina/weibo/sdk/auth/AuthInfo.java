// Stand-in for the old Weibo 3.x share SDK (com.sina.weibo.sdk): the served 11.x SDK lacks this API and needs ARM-only native libraries.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}

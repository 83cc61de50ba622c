// Stand-in for the old Weibo 3.x share SDK (com.sina.weibo.sdk): the served 11.x SDK lacks this API and needs ARM-only native libraries.
// Weibo counts as installed and takes every request; the last one and its sign-in listener stay in
// lastRequest and lastAuthListener. The Weibo app's answer comes back as an intent with the extras below.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareAPIStandIn implements IWeiboShareAPI {
	public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	public static final String EXTRA_ERRSTR = "_weibo_resp_errstr";

	public BaseRequest lastRequest;
	public WeiboAuthListener lastAuthListener;

	@Override
	public boolean isWeiboAppInstalled() {
		return true;
	}

	@Override
	public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
		lastRequest = request;
		lastAuthListener = listener;
		return true;
	}

	@Override
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
		if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
			return false;
		}
		BaseResponse resp = new BaseResponse();
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
		resp.errMsg = intent.getStringExtra(EXTRA_ERRSTR);
		response.onResponse(resp);
		return true;
	}
}

// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): registries serve only com.tencent.mm.opensdk, not the package the app imports.
// WeChat counts as installed and takes every request; the last one stays in lastReq.
// The WeChat app's answer comes back as an intent to WXEntryActivity whose extras are named below.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIStandIn implements IWXAPI {
	// int: 1 = sign-in, 2 = message sent
	public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	// the sign-in code
	public static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";

	public BaseReq lastReq;

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		lastReq = req;
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
			return false;
		}
		BaseResp resp;
		switch (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
		case 1:
			SendAuth.Resp authResp = new SendAuth.Resp();
			authResp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
			resp = authResp;
			break;
		case 2:
			resp = new SendMessageToWX.Resp();
			break;
		default:
			return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
		handler.onResp(resp);
		return true;
	}
}

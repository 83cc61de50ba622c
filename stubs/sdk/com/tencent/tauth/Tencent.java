// Stand-in for the QQ Connect SDK (com.tencent.tauth): no registry serves it.
// QQ counts as installed and takes every share; the last one stays in lastShare. The QQ app's answer
// reaches the activity's onActivityResult, which passes it to onActivityResultData: a cancelled result
// means cancel, an intent with a non-zero EXTRA_ERRCODE means error, anything else means done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	public static final String EXTRA_ERRCODE = "_qq_resp_errcode";
	public static final String EXTRA_ERRMSG = "_qq_resp_errmsg";

	public Bundle lastShare;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSupportSSOLogin(Activity activity) {
		return true;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastShare = params;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (data != null && data.getIntExtra(EXTRA_ERRCODE, 0) != 0) {
			listener.onError(new UiError(data.getStringExtra(EXTRA_ERRMSG)));
		} else {
			listener.onComplete(data == null ? null : data.getExtras());
		}
		return true;
	}
}

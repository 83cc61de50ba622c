// Stand-in for the old Weibo 3.x share SDK (com.sina.weibo.sdk): the served 11.x SDK lacks this API and needs ARM-only native libraries.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}

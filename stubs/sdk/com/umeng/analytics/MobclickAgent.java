// Stand-in for Umeng analytics (com.umeng.analytics): the served com.umeng.umsdk:common classes fail the JVM's
// bytecode verifier under Robolectric (missing stackmap frames). The app's page statistics are sent nowhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

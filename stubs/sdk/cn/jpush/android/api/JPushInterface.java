// Stand-in for the JPush Android client SDK (cn.jpush.android.api): no registry serves it under this package.
// There is no push service here: setting the alias and the activity hooks do nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

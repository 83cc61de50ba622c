// Stand-in for Umeng's update SDK (com.umeng.update): it is discontinued and no registry serves it.
// The app's update check finds no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}

// Stand-in for the old Weibo 3.x share SDK (com.sina.weibo.sdk): the served 11.x SDK lacks this API and needs ARM-only native libraries.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public Bitmap image;

	public void setImageObject(Bitmap image) {
		this.image = image;
	}
}

package zenmenix.shiqu;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Image cache on external storage, in the directory that SettingActivity measures and clears.
 * getImageURI blocks, so it is called from doInBackground only.
 */
public class CacheService {

	/**
	 * Returns the local file for the url, downloading it first when it is not cached yet. The
	 * file name is the MD5 of the url.
	 */
	public static Uri getImageURI(String url) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName(url));
		if (!file.exists()) {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			OutputStream out = new FileOutputStream(file);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
		}
		return Uri.fromFile(file);
	}

	private static String fileName(String url) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}

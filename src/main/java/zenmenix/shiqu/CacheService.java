package zenmenix.shiqu;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
			HttpGet request = new HttpGet(url);
			HttpResponse response = new DefaultHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
			}
			// Written to a temporary file first, so a broken download never counts as cached.
			File tmp = File.createTempFile(file.getName(), ".tmp", dir);
			try {
				OutputStream out = new FileOutputStream(tmp);
				try {
					response.getEntity().writeTo(out);
				} finally {
					out.close();
				}
				if (!tmp.renameTo(file)) {
					throw new IOException("cannot store " + file);
				}
			} finally {
				tmp.delete();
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

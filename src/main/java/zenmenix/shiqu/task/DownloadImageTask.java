package zenmenix.shiqu.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import zenmenix.shiqu.CacheService;

/**
 * Loads one image url through CacheService into an ImageView. The view is tagged with the newest
 * task made for it, so a recycled row only shows the picture it asked for last.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	protected ImageView imageView;

	public DownloadImageTask(ImageView imageView) {
		this.imageView = imageView;
		imageView.setTag(this);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String url = urls[0];
		// A missing picture is left alone.
		if (url == null || url.isEmpty()) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(CacheService.getImageURI(url).getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && imageView.getTag() == this) {
			imageView.setImageBitmap(bitmap);
		}
	}
}

/*
 * Html.fromHtml calls getDrawable for each picture and gets a UrlDrawable at once, showing a 200
 * px light grey square. An ImageGetterTask loads the file from CacheService off the main thread,
 * puts the bitmap inside that same UrlDrawable and resizes it; setting the text again then makes
 * the TextView lay out anew.
 */
package zenmenix.shiqu.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import zenmenix.shiqu.CacheService;

/**
 * Image getter for Html.fromHtml: each <img> first shows a grey placeholder, which is replaced by
 * the picture once CacheService has it, and the TextView text is set again so it is laid out anew.
 */
public class MyImageGetter implements Html.ImageGetter {
	private static final int PLACEHOLDER_SIZE = 200;
	private TextView textView;

	public MyImageGetter(TextView textView) {
		this.textView = textView;
	}

	@Override
	public Drawable getDrawable(String source) {
		UrlDrawable urlDrawable = new UrlDrawable();
		urlDrawable.drawable = new ColorDrawable(Color.LTGRAY);
		urlDrawable.drawable.setBounds(0, 0, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
		urlDrawable.setBounds(0, 0, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
		// With no source the grey square stays for good.
		if (source != null && !source.isEmpty()) {
			new ImageGetterTask(urlDrawable).execute(source);
		}
		return urlDrawable;
	}

	class ImageGetterTask extends AsyncTask<String, Void, Bitmap> {
		UrlDrawable urlDrawable;

		public ImageGetterTask(UrlDrawable urlDrawable) {
			this.urlDrawable = urlDrawable;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				return BitmapFactory.decodeFile(CacheService.getImageURI(params[0]).getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			// Pictures wider than the text are scaled down to its width.
			int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
			// A zero width means the view is not laid out yet, so the picture keeps its own size.
			// Otherwise an 800x600 picture in 400 px of text becomes 400x300.
			if (maxWidth > 0 && width > maxWidth) {
				height = height * maxWidth / width;
				width = maxWidth;
			}
			drawable.setBounds(0, 0, width, height);
			urlDrawable.drawable = drawable;
			urlDrawable.setBounds(0, 0, width, height);
			// The UrlDrawable's new bounds only take effect when the text is laid out again.
			textView.setText(textView.getText());
		}
	}

	/**
	 * Wrapper whose inner drawable is swapped when loading ends; alpha and color filters are
	 * ignored.
	 */
	static class UrlDrawable extends Drawable {
		Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}

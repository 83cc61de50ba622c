/*
 * Loads the bitmap as the parent task does, then on the worker thread paints it into a new
 * ARGB_8888 bitmap through a rounded rectangle, leaving the corners transparent.
 */
package zenmenix.shiqu.task;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

/**
 * DownloadImageTask for head pictures: the loaded bitmap gets round corners.
 */
public class DownloadImageRoundCornerTask extends DownloadImageTask {

	public DownloadImageRoundCornerTask(ImageView imageView) {
		super(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bitmap = super.doInBackground(urls);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// A fifth of the shorter side: a 100x80 bitmap gets 16 px corners.
		float radius = Math.min(width, height) / 5f;
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return output;
	}
}

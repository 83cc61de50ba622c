/*
 * Scans a QR code from the live camera preview and returns its text to the caller. The camera
 * opens once the surface exists and the screen is resumed, whichever comes last, and is released
 * on pause or when the surface goes. Each preview frame goes to DecodeTask on the thread pool, and
 * the decoding flag allows only one frame to be decoded at a time, so frames arriving meanwhile
 * are dropped. A frame with no code clears the flag, and the next frame is tried.
 */
package zenmenix.shiqu;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * QR code scanner. The camera preview is decoded one frame at a time; the first code read is
 * returned as the String extra "result" with RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceHolder surfaceHolder;
	/**
	 * surfaceCreated sets this and surfaceDestroyed clears it, so onResume knows whether the
	 * preview can be attached yet.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	private int previewWidth, previewHeight;
	private boolean decoding = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (hasSurface) {
			openCamera();
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		releaseCamera();
	}

	public void cancel(View view) {
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		releaseCamera();
	}

	private void openCamera() {
		// Both onResume and surfaceCreated may call this. The null check keeps a second call from
		// opening the camera twice.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				throw new RuntimeException("no camera");
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// This rotates only the on-screen preview. Frames still reach onPreviewFrame in the
			// camera's own orientation, sized previewWidth by previewHeight.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			Utils.showMsg(getApplicationContext(), "无法打开相机");
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first, so no frame is delivered for a camera that is being
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoding || data == null) {
			return;
		}
		decoding = true;
		new DecodeTask(previewWidth, previewHeight).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}

	class DecodeTask extends AsyncTask<byte[], Void, String> {
		int width, height;

		public DecodeTask(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		protected String doInBackground(byte[]... frames) {
			try {
				// The luminance of an NV21 frame is its first width*height bytes.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frames[0], width, height, 0, 0, width, height, false);
				// For a 640x480 preview, the NV21 frame holds 460800 bytes and the source reads
				// the first 307200. A frame with no readable code throws, and the task yields
				// null.
				return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			} catch (Exception e) {
				// No code in this frame.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String text) {
			// isFinishing keeps a second decoded frame from setting another result once the screen
			// is already closing.
			if (text != null && !isFinishing()) {
				Intent intent = new Intent();
				intent.putExtra("result", text);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				decoding = false;
			}
		}
	}
}

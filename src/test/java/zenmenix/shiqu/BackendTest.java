package zenmenix.shiqu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Server;

/**
 * Runs the app's screens against the backend replacement on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		Server.start(Integer.getInteger("backend.port"), System.getProperty("backend.data"));
	}

	/** Lets the app's tasks run until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the tasks started so far have delivered their results: AsyncTask runs them one after another. */
	public static void settle() throws Exception {
		boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... none) { return null; }
			@Override protected void onPostExecute(Void none) { done[0] = true; }
		}.execute();
		waitUntil(() -> done[0]);
	}

	/** Builds the screen with the network off, then turns the network back on as it was. */
	public static <T extends Activity> ActivityController<T> offline(Class<T> c, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			return Robolectric.buildActivity(c, intent).setup();
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	/** Waits for the toast with the given text. */
	public static void waitForToast(final String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Posts a form to the backend as another client would; answers the reply's "result", or null when its status is not 0. */
	public static JSONObject post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVER + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return reply.getInt("status") == 0 ? reply.optJSONObject("result") : null;
	}

	/** Registers a fresh user (e-mail name@example.com, password secret123) and answers the name. */
	public static String newUser() throws Exception {
		String name = "u" + System.nanoTime() % 1000000000000L;
		post("/register", "email", name + "@example.com", "userName", name, "password", "secret123", "confirmPassword", "secret123");
		return name;
	}

	/** Logs in as the user without touching the app; answers the loginId. */
	public static String session(String name) throws Exception {
		return post("/login", "email", name, "password", "secret123").getString("loginId");
	}

	/** Logs the app in as the user, as LoginActivity leaves it; answers the loginId. */
	public static String logIn(String name) throws Exception {
		JSONObject r = post("/login", "email", name, "password", "secret123");
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLoginId(r.getString("loginId"));
		app.setUserId(r.getJSONObject("user").getString("id"));
		app.setUserName(name);
		return r.getString("loginId");
	}

	/** Asks a question as the given session; answers its id. */
	public static String ask(String loginId, String title) throws Exception {
		return post("/new_question", "loginId", loginId, "title", title).getJSONObject("question").getString("id");
	}

	/** The votes of a question comment, or -1 when it is gone. */
	public static int commentVotes(String qid, int cid) throws Exception {
		JSONArray list = post("/question_comment", "qid", qid).getJSONArray("commentList");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt("id") == cid)
				return list.getJSONObject(i).getInt("stVote");
		return -1;
	}

	/** The session's count of unread notices. */
	public static int unread(String loginId) throws Exception {
		return post("/unread_notice", "loginId", loginId).getInt("count");
	}

	/** The text of a TextView in a row or on a screen. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Whether a view in a row or on a screen is set visible. */
	public static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public static boolean shown(Activity activity, int id) {
		return shown(activity.getWindow().getDecorView(), id);
	}

	/** The adapter behind a screen's pull-to-refresh list, without its header and footer. */
	public static ListAdapter rows(Activity activity) {
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The gallery's content provider: one picture and its file path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Puts a new 400x300 picture into the gallery; answers the URI that picking it gives. */
	public static Uri galleryPicture() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = file.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
	}
}

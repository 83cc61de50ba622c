/*
 * Checks the profile screen and its editors against the backend. It covers the counters, an
 * expired session ending at the login screen, changes of name and introduction, and a head picture
 * taken from the gallery or the camera, including after the screen was recreated. It also covers
 * editors opened offline and a first Weixin login setting the name and picture. The static helpers
 * account and questions create users and questions for MyListsTest as well.
 */
package zenmenix.shiqu.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;

public class ProfileTest extends BackendTest {

	/** A new user's login reply: {loginId, user: {id, userName}}. */
	public static JSONObject account() throws Exception {
		// Every call logs in a newly made user with the same password.
		return post("/login", "email", newUser(), "password", "secret123");
	}

	/** n new questions, asked by a new user. */
	public static List<String> questions(int n) throws Exception {
		List<String> ids = new ArrayList<String>();
		// One new user asks all n questions; nanoTime keeps each title distinct.
		String asker = session(newUser());
		for (int i = 0; i < n; i++)
			ids.add(ask(asker, "问题" + System.nanoTime()));
		return ids;
	}

	@Test
	public void showsProfileWithCountersAndAnExpiredSessionLogsInAgain() throws Exception {
		String loginId = logIn(newUser());
		String name = ((MyApp) RuntimeEnvironment.getApplication()).getUserName();
		String qid = ask(loginId, "我的问题");
		// A draft answer still counts: the profile must show 1 answer.
		post("/new_answer", "loginId", loginId, "qid", qid, "content", "<p>草稿</p>", "draft", "1");
		// Following user "3" gives the followed-users count of 1, and the question asked above
		// gives the watched-questions count of 1.
		post("/follow_user", "loginId", loginId, "uid", "3");

		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitUntil(() -> text(activity, R.id.textview_username).equals(name) && text(activity, R.id.textview_my_answer_count).equals("1"));
		assertEquals(activity.getString(R.string.textview_no_introduce), text(activity, R.id.textview_introduce));
		assertEquals("10", text(activity, R.id.textview_reputation));
		assertEquals("1", text(activity, R.id.textview_watch_question_count));
		assertEquals("1", text(activity, R.id.textview_watch_superuser_count));
		assertEquals("0", text(activity, R.id.textview_favorite_answer_count));
		assertEquals("0", text(activity, R.id.textview_my_goods_count));

		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// An unknown loginId must make the profile finish, start the login screen and clear the
		// login state.
		app.setLoginId("expired");
		ProfileActivity expired = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitUntil(() -> expired.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.isLogin());
	}

	@Test
	public void changesNameOnceToATakenOneAndIntroductionThenProfileReloads() throws Exception {
		logIn(newUser());
		String name = ((MyApp) RuntimeEnvironment.getApplication()).getUserName();
		ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
		ProfileActivity profile = controller.get();
		waitUntil(() -> text(profile, R.id.textview_username).equals(name));

		profile.changeUsername(null);
		ChangeUsernameActivity change = Robolectric.buildActivity(ChangeUsernameActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		EditText username = (EditText) change.findViewById(R.id.edittext_username);
		assertEquals(name, username.getText().toString());
		// "tester02" is already taken, so submitting it shows the error toast and leaves the
		// screen open.
		username.setText("tester02");
		change.submit(null);
		waitForToast("用户名已被注册");
		assertFalse(change.isFinishing());
		// Prefixing "n" to the user's own fresh name gives a name nobody has taken.
		String newName = "n" + name;
		username.setText(newName);
		change.submit(null);
		waitUntil(() -> change.isFinishing());

		profile.changeIntroduce(null);
		ChangeIntroduceActivity introduce = Robolectric.buildActivity(ChangeIntroduceActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		EditText edit = (EditText) introduce.findViewById(R.id.edittext_introduce);
		// A new user has no introduction, so the editor opens empty.
		assertEquals("", edit.getText().toString());
		edit.setText("爱读书也爱做饭");
		introduce.submit(null);
		waitUntil(() -> introduce.isFinishing());

		// Resuming makes the profile reload and show both changes.
		controller.pause().resume();
		waitUntil(() -> text(profile, R.id.textview_username).equals(newName) && text(profile, R.id.textview_introduce).equals("爱读书也爱做饭"));
	}

	@Test
	public void newPictureFromTheGalleryIsUploadedAndBecomesTheHeadPic() throws Exception {
		String loginId = logIn(newUser());
		Uri picture = galleryPicture();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		IntentForResult pick = choosePicture(profile, 1);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker's result carries the picture's Uri as its data.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		waitForToast("修改成功");
		// The upload is confirmed on the server: headPic must point under the server's image path.
		waitUntil(() -> post("/profile", "loginId", loginId).getJSONObject("user").getString("headPic").startsWith(Constants.SERVER + "/image/"));
	}

	/** Picks the choice of the head-picture dialog: 0 the camera, 1 the gallery; answers the request it starts. */
	private static IntentForResult choosePicture(ProfileActivity profile, int which) {
		// changePic opens a list dialog; clicking a choice starts the request that is then read
		// back from the activity's shadow.
		profile.changePic(null);
		ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGalleryFileThatIsNoPictureEndsInAMessage() throws Exception {
		logIn(newUser());
		Uri picture = galleryPicture();
		// The cache file named picked.jpg is filled with text that is no image.
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg").toPath(), "no picture".getBytes());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		IntentForResult pick = choosePicture(profile, 1);
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		waitForToast("系统异常");
		// The progress dialog must close even though the upload failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The media store as far as the camera intent needs it: a file it is asked to scan keeps its path. */
	public static class MediaScanner extends Gallery {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoIsUploadedThoughTheScreenWasRecreatedWhileTheCameraWasOpen() throws Exception {
		String loginId = logIn(newUser());
		// A camera activity is registered so that ACTION_IMAGE_CAPTURE resolves and the camera
		// choice can start.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Shoot";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// The pictures directory is created so the camera's output file can be written there.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
		IntentForResult shot = choosePicture(controller.get(), 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A real 400x300 JPEG is written to the output path the screen asked for, as a camera
		// would.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// low on memory, the system recreates the screen behind the camera
		controller.recreate();
		// The result carries no data intent, because the photo lies in the output file.
		shadowOf(controller.get()).callOnActivityResult(0, Activity.RESULT_OK, null);
		waitForToast("修改成功");
		waitUntil(() -> post("/profile", "loginId", loginId).getJSONObject("user").getString("headPic").startsWith(Constants.SERVER + "/image/"));
	}

	@Test
	public void nameAndIntroductionScreensOpenedOfflineSubmitOnceOnline() throws Exception {
		logIn(newUser());
		// A second account from a unique Weixin token is used later to set the name.
		String loginId = post("/weixin_login", "token", "union-" + System.nanoTime()).getString("loginId");
		// Both editors are built while the backend cannot be reached; the introduction editor is
		// prefilled from its "content" extra.
		ChangeIntroduceActivity introduce = offline(ChangeIntroduceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChangeIntroduceActivity.class).putExtra("content", "爱看书")).get();
		SetUsernameActivity username = offline(SetUsernameActivity.class, null).get();
		assertEquals("爱看书", text(introduce, R.id.edittext_introduce));
		((EditText) introduce.findViewById(R.id.edittext_introduce)).setText("爱读书");
		introduce.submit(null);
		waitUntil(() -> introduce.isFinishing());

		((MyApp) RuntimeEnvironment.getApplication()).setLoginId(loginId);
		// nanoTime modulo 1000000000 keeps the name short and unlikely to be taken.
		String name = "wx" + System.nanoTime() % 1000000000L;
		((EditText) username.findViewById(R.id.edittext_username)).setText(name);
		username.submit(null);
		waitUntil(() -> username.isFinishing());
		assertEquals(name, post("/profile", "loginId", loginId).getJSONObject("user").getString("userName"));
	}

	@Test
	public void setsUserNameAndWeixinPictureAfterAFirstWeixinLogin() throws Exception {
		// A new token gives a new Weixin account on its first login.
		JSONObject weixin = post("/weixin_login", "token", "union-" + System.nanoTime());
		String loginId = weixin.getString("loginId");
		((MyApp) RuntimeEnvironment.getApplication()).setLoginId(loginId);
		String nickname = "wx" + System.nanoTime() % 1000000000L, headimgurl = Constants.SERVER + "/image/weixin-head.png";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetUsernameActivity.class)
				.putExtra("nickname", nickname).putExtra("headimgurl", headimgurl);
		SetUsernameActivity activity = Robolectric.buildActivity(SetUsernameActivity.class, intent).setup().get();
		// The screen prefills the name field from the "nickname" extra.
		assertEquals(nickname, ((EditText) activity.findViewById(R.id.edittext_username)).getText().toString());
		activity.submit(null);
		waitUntil(() -> activity.isFinishing());
		assertEquals(nickname, post("/profile", "loginId", loginId).getJSONObject("user").getString("userName"));
		// The head picture is set from headimgurl asynchronously, so the test waits for it
		// separately from the name.
		waitUntil(() -> headimgurl.equals(post("/profile", "loginId", loginId).getJSONObject("user").getString("headPic")));
	}
}

/*
 * Exercises the settings area: the three flags shown as switches and saved through
 * /change_setting, measuring and clearing the image cache, and the About page. It also covers
 * feedback, email and password changes, password recovery, a WeChat account's first password, and
 * log-off. The shared MyApp holds the session, and logIn(newUser()) gives most tests a fresh
 * account. Server state is read back with post, and one test builds every screen through offline
 * and then submits each one, expecting it to finish.
 */
package zenmenix.shiqu.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.WebviewActivity;
import zenmenix.shiqu.home.HomeActivity;

public class SettingTest extends BackendTest {

	/**
	 * The Robolectric application cast to MyApp. Tests read and set its login id and flags
	 * directly.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	/**
	 * Joins the three server flags as digits in the order closeFQ, closeFK, closeFA; for example
	 * 1, 0, 1 gives "101". The leading empty string makes + concatenate instead of adding the
	 * ints, which would give 2.
	 */
	private String serverFlags() throws Exception {
		JSONObject s = post("/get_setting", "loginId", app.getLoginId()).getJSONObject("setting");
		return "" + s.getInt("closeFQ") + s.getInt("closeFK") + s.getInt("closeFA");
	}

	/**
	 * Sets the text directly, without key events. The id must name an EditText on that activity or
	 * the cast fails.
	 */
	private void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void openingKeepsTheServerFlagsAndOneToggleChangesOnlyItsOwn() throws Exception {
		logIn(newUser());
		// With the flags 1, 0, 1 on the server, only fk should end up checked, so a checked switch
		// stands for a flag of 0.
		post("/change_setting", "loginId", app.getLoginId(), "closeFQ", "1", "closeFK", "0", "closeFA", "1");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Switch fq = (Switch) activity.findViewById(R.id.switch_closeFQ);
		Switch fk = (Switch) activity.findViewById(R.id.switch_closeFK);
		Switch fa = (Switch) activity.findViewById(R.id.switch_closeFA);
		// Waiting on fk alone is enough because it is the only switch expected on. fq and fa must
		// then still be off.
		waitUntil(() -> fk.isChecked());
		assertFalse(fq.isChecked() || fa.isChecked());
		// what the load posted has reached the server once the serial executor gets to this
		CountDownLatch posted = new CountDownLatch(1);
		// Because SERIAL_EXECUTOR runs queued tasks one after another, this countDown cannot run
		// before tasks queued earlier. The await fails the test after 10 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
		assertTrue(posted.await(10, TimeUnit.SECONDS));
		// The server must still hold 101, so loading the screen must not write different values
		// back.
		assertEquals("101", serverFlags());

		// Checking fq sets only closeFQ to 0, so 101 becomes 001 while closeFK and closeFA keep
		// their values.
		fq.setChecked(true);
		waitUntil(() -> serverFlags().equals("001"));
	}

	@Test
	public void measuresAndClearsTheImageCache() throws Exception {
		// The file goes in Constants.CACHE_DIR on external storage. setLength gives it 2,500,000
		// bytes without writing any data.
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIR);
		dir.mkdirs();
		File image = new File(dir, "cached-image");
		try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
			f.setLength(2500000);
		}
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView size = (TextView) activity.findViewById(R.id.textview_image_cache_size);
		// 2,500,000 bytes shows as 2MB, which matches whole megabytes with the fraction dropped:
		// 2,500,000 / 1,048,576 is about 2.38 and 2,500,000 / 1,000,000 is 2.5, and both truncate
		// to 2.
		assertEquals("2MB", size.getText().toString());

		// The label and the file are checked straight after the call with no waiting, so clearing
		// has to finish before clearImageCache returns.
		activity.clearImageCache(null);
		assertEquals("0MB", size.getText().toString());
		assertFalse(image.exists());
	}

	@Test
	public void screensOpenedOfflineWorkOnceTheNetworkReturns() throws Exception {
		String name = newUser();
		logIn(name);
		// All five screens are created through offline, and each submit below must still end with
		// its screen finishing.
		SettingActivity settings = offline(SettingActivity.class, null).get();
		ChangeEmailActivity email = offline(ChangeEmailActivity.class, null).get();
		ChangePasswordActivity password = offline(ChangePasswordActivity.class, null).get();
		// FeedbackActivity takes its heading from the title extra, which is checked against
		// activity_title below.
		FeedbackActivity feedback = offline(FeedbackActivity.class, new Intent(app, FeedbackActivity.class).putExtra("title", "联系识趣")).get();
		FindPasswordActivity find = offline(FindPasswordActivity.class, null).get();

		settings.clearImageCache(null);
		assertEquals("0MB", text(settings, R.id.textview_image_cache_size));
		type(email, R.id.edittext_email, name + "@mail.example.org");
		email.submit(null);
		waitUntil(() -> email.isFinishing());
		// secret123 is the original password of the accounts newUser makes, which the password
		// test below relies on as well.
		type(password, R.id.edittext_original_password, "secret123");
		type(password, R.id.edittext_new_password, "newpass456");
		type(password, R.id.edittext_confirm_new_password, "newpass456");
		password.submit(null);
		waitUntil(() -> password.isFinishing());
		assertEquals("联系识趣", text(feedback, R.id.activity_title));
		type(feedback, R.id.edittext_feedback, "离线打开后也能提交");
		feedback.submit(null);
		waitUntil(() -> feedback.isFinishing());
		// This address is known to the server only because the email step above saved it, so that
		// step must run first.
		type(find, R.id.edittext_email, name + "@mail.example.org");
		find.submit(null);
		waitUntil(() -> find.isFinishing());
	}

	@Test
	public void aboutOpensTheServersPage() throws Exception {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Robolectric records the intent aboutShiqu starts instead of launching it, so the test
		// builds WebviewActivity from that intent itself.
		activity.aboutShiqu(null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		assertEquals("关于识趣", ((TextView) page.findViewById(R.id.activity_title)).getText().toString());
		// The loaded url is read from the WebView's shadow, which records it without fetching the
		// page.
		assertEquals(Constants.ABOUT_URL, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void sendsFeedbackUnderTheCallersTitle() throws Exception {
		logIn(newUser());
		Intent intent = new Intent(app, FeedbackActivity.class).putExtra("title", "联系识趣");
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		assertEquals("联系识趣", ((TextView) activity.findViewById(R.id.activity_title)).getText().toString());
		type(activity, R.id.edittext_feedback, "希望能按日期查找旧问题");
		activity.submit(null);
		waitForToast("提交成功");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changesTheEmailButNotToATakenOne() throws Exception {
		String name = newUser();
		logIn(name);
		ChangeEmailActivity activity = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
		EditText email = (EditText) activity.findViewById(R.id.edittext_email);
		waitUntil(() -> email.getText().toString().equals(name + "@example.com"));

		email.setText("tester01@example.com");
		activity.submit(null);
		waitForToast("邮箱已被注册");
		assertFalse(activity.isFinishing());

		email.setText(name + "@mail.example.org");
		activity.submit(null);
		waitForToast("修改成功");
		assertTrue(activity.isFinishing());
		// A new activity loads the address from the server again, so seeing the new address proves
		// the change was saved.
		ChangeEmailActivity again = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
		EditText prefilled = (EditText) again.findViewById(R.id.edittext_email);
		waitUntil(() -> prefilled.getText().toString().equals(name + "@mail.example.org"));
	}

	/**
	 * Fills the original field and both new-password fields, with the two new ones always equal,
	 * and submits. It returns only after the given toast shows, so callers can check isFinishing
	 * at once.
	 */
	private ChangePasswordActivity changePassword(String original, String password, String toast) throws Exception {
		ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(activity, R.id.edittext_original_password, original);
		type(activity, R.id.edittext_new_password, password);
		type(activity, R.id.edittext_confirm_new_password, password);
		activity.submit(null);
		waitForToast(toast);
		return activity;
	}

	@Test
	public void changesThePasswordOnlyWithTheRightOriginal() throws Exception {
		String name = newUser();
		logIn(name);
		// A wrong original keeps the screen open, and the right one, secret123, finishes it.
		assertFalse(changePassword("wrong123", "newpass456", "原密码不正确").isFinishing());
		assertTrue(changePassword("secret123", "newpass456", "修改成功").isFinishing());

		// Storing "0" as the login id logs the app out, matching what log-off saves below. Logging
		// in again with newpass456 then proves the server took the new password.
		app.setLoginId("0");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edittext_username_or_email, name);
		type(login, R.id.edittext_password, "newpass456");
		login.login(null);
		waitUntil(() -> login.isFinishing());
		assertTrue(app.isLogin());
	}

	@Test
	public void aWeChatAccountSetsItsFirstPassword() throws Exception {
		// A token that differs on every run gives a WeChat account, whose login id becomes the
		// app's session.
		JSONObject result = post("/weixin_login", "token", "union-" + System.nanoTime());
		app.setLoginId(result.getString("loginId"));
		// While fromWeiXin is set, the settings screen must label the password entry with the
		// set-password text. The flag is cleared again before the change itself.
		app.setFromWeiXin(true);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView change = (TextView) settings.findViewById(R.id.textview_change_password);
		assertEquals("设置密码", change.getText().toString());
		app.setFromWeiXin(false);

		// The original value is arbitrary because, for this account, the change has to succeed
		// whatever it is.
		changePassword("anything", "first123", "修改成功");
	}

	@Test
	public void findPasswordRecordsARequestForAKnownAddressOnly() throws Exception {
		String name = newUser();
		logIn(name);
		FindPasswordActivity activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// The nanoTime part gives an address no account has, so the screen must show the
		// not-registered toast and stay open.
		type(activity, R.id.edittext_email, "nobody" + System.nanoTime() + "@example.com");
		activity.submit(null);
		waitForToast("邮箱未被注册");
		assertFalse(activity.isFinishing());

		type(activity, R.id.edittext_email, name + "@example.com");
		activity.submit(null);
		waitForToast("提交成功");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logOffClearsTheSessionAndHomeShowsTheLoggedOutButtons() throws Exception {
		logIn(newUser());
		// The controller is kept so Home can be paused while settings logs off and resumed
		// afterwards, which is when its watch buttons must change back.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		View watch = home.findViewById(R.id.layout_watch), watched = home.findViewById(R.id.layout_watched);
		TextView title = (TextView) home.findViewById(R.id.textview_today_question_title);
		waitUntil(() -> title.getText().length() > 0);
		home.watch(null);
		waitUntil(() -> watched.getVisibility() == View.VISIBLE);

		controller.pause();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.logoff(null);
		waitUntil(() -> settings.isFinishing());
		assertFalse(app.isLogin());
		// Log-off stores "0" under loginId instead of removing the key, so getString returns "0"
		// and not its null default.
		assertEquals("0", app.getSharedPreferences(Constants.SHAREDPREFERENCES, 0).getString("loginId", null));

		// The visibility checks run straight after resume with no wait, so Home has to reset the
		// watch buttons on resume itself.
		controller.resume();
		assertEquals(View.VISIBLE, watch.getVisibility());
		assertEquals(View.GONE, watched.getVisibility());
	}
}

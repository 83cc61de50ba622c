/*
 * Logs in through LoginActivity against the backend. A right password must finish the screen and
 * leave the session in MyApp and the shared preferences, from which HomeActivity restores it. A
 * wrong one must show its toast and keep the session empty.
 */
package zenmenix.shiqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import zenmenix.shiqu.home.HomeActivity;

public class LoginTest extends BackendTest {

	/**
	 * Fills both fields and calls login with a null view, as a button would without one.
	 */
	private LoginActivity login(String user, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edittext_username_or_email)).setText(user);
		((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
		activity.login(null);
		return activity;
	}

	@Test
	public void logsInAndHomeReadsTheSessionBack() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		LoginActivity activity = login("tester01", "secret123");
		waitUntil(() -> activity.isFinishing());
		// The backend data gives this account user id 1.
		assertEquals("1", app.getLoginUserId());
		String loginId = app.getLoginId();
		assertTrue(app.isLogin() && app.isJustLogin());

		// a new start: the session comes back from the preferences only
		SharedPreferences prefs = app.getSharedPreferences(Constants.SHAREDPREFERENCES, Context.MODE_PRIVATE);
		assertEquals(loginId, prefs.getString("loginId", null));
		// Clearing the in-memory fields by reflection acts like a new process, so HomeActivity
		// setup has to read them back.
		ReflectionHelpers.setField(app, "loginId", null);
		ReflectionHelpers.setField(app, "userName", null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(loginId, app.getLoginId());
		assertEquals("tester01", app.getUserName());
	}

	@Test
	public void wrongPasswordShowsItsMessage() throws Exception {
		LoginActivity activity = login("tester01", "wrong-password");
		waitForToast("用户名或邮箱与密码不匹配");
		assertTrue(!activity.isFinishing());
		assertNull(((MyApp) RuntimeEnvironment.getApplication()).getLoginId());
	}
}

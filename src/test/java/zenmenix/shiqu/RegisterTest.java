/*
 * Registers through RegisterActivity. A complete form must finish the screen with the user logged
 * in, and a taken name or an empty field must each show its toast.
 */
package zenmenix.shiqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegisterTest extends BackendTest {

	private RegisterActivity fill(String name, String email, String password) {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edittext_username)).setText(name);
		((EditText) activity.findViewById(R.id.edittext_email)).setText(email);
		((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
		((EditText) activity.findViewById(R.id.edittext_confirm_password)).setText(password);
		activity.submit(null);
		return activity;
	}

	@Test
	public void newUserRegistersAndIsLoggedIn() throws Exception {
		// The name is fixed, so the second fill with the same name and another e-mail has to be
		// refused.
		RegisterActivity activity = fill("newcomer", "newcomer@example.com", "secret123");
		waitUntil(() -> activity.isFinishing());
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertTrue(app.isLogin());
		assertEquals("newcomer", app.getUserName());

		fill("newcomer", "other@example.com", "secret123");
		waitForToast("用户名已被注册");
	}

	@Test
	public void emptyFieldShowsItsMessage() throws Exception {
		// Only the name is empty; the screen must stay open.
		RegisterActivity activity = fill("", "someone@example.com", "secret123");
		waitForToast("请完整填写注册信息");
		assertFalse(activity.isFinishing());
	}
}

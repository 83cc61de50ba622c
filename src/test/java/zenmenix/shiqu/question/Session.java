package zenmenix.shiqu.question;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;

/** Talks to the backend replacement directly, to set up and check what the answer screens do. */
final class Session {

	/** Posts a form and returns the "result" of the reply, or null when its status is not 0. */
	static JSONObject post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVER + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		JSONObject reply = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		return reply.getInt("status") == 0 ? reply.optJSONObject("result") : null;
	}

	static String loginId(String name) throws Exception {
		return post("/login", "email", name, "password", "secret123").getString("loginId");
	}

	/** Registers a new user and logs the app in as that user; returns the login id. */
	static String newUser() throws Exception {
		String name = "a" + System.nanoTime() % 1000000000L;
		post("/register", "userName", name, "email", name + "@example.com", "password", "secret123", "confirmPassword", "secret123");
		JSONObject login = post("/login", "email", name, "password", "secret123");
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLoginId(login.getString("loginId"));
		app.setUserId(login.getJSONObject("user").getString("id"));
		app.setUserName(name);
		return app.getLoginId();
	}

	static int unread(String loginId) throws Exception {
		return post("/unread_notice", "loginId", loginId).getInt("count");
	}
}

package zenmenix.shiqu.question;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;

/** Sets up the backend's state for the question tests the way another user's app would. */
public class Calls {

	/** Posts a form and answers the "result" object; fails on status 1. */
	public static JSONObject post(String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVER + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject json = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		if (json.getInt("status") != 0)
			throw new AssertionError(path + " failed: " + json);
		return json.getJSONObject("result");
	}

	/** Registers a new user and answers its name. */
	public static String newUser() throws Exception {
		String name = "user" + System.nanoTime();
		post("/register", "email", name + "@example.com", "userName", name, "password", "secret123", "confirmPassword", "secret123");
		return name;
	}

	/** Logs in as the given user without the app; answers the loginId. */
	public static String session(String name) throws Exception {
		return post("/login", "email", name, "password", "secret123").getString("loginId");
	}

	/** Logs the app in as the given user, as LoginActivity leaves it; answers the loginId. */
	public static String logIn(String name) throws Exception {
		JSONObject r = post("/login", "email", name, "password", "secret123");
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLoginId(r.getString("loginId"));
		app.setUserId(r.getJSONObject("user").getString("id"));
		app.setUserName(name);
		return r.getString("loginId");
	}

	/** The votes of a question comment, or -1 when it is gone. */
	public static int commentVotes(String qid, int cid) throws Exception {
		org.json.JSONArray list = post("/question_comment", "qid", qid).getJSONArray("commentList");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt("id") == cid)
				return list.getJSONObject(i).getInt("stVote");
		return -1;
	}

	/** Asks a question as the given session; answers its id. */
	public static String ask(String loginId, String title) throws Exception {
		return post("/new_question", "loginId", loginId, "title", title).getJSONObject("question").getString("id");
	}
}

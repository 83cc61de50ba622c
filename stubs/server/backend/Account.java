// Part of the stand-in for the app's server (the real one can't be had): account, session and settings calls.
package backend;

import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Req;
import backend.Store.User;

/** Account, session and settings endpoints: register, login, WeChat login, logout, profile and its changes. */
class Account {
	static final int NEW_USER_REPUTATION = 10;

	static void register(Server s) {
		s.route("/register", Account::registerUser);
		s.route("/login", Account::login);
		s.route("/weixin_login", Account::weixinLogin);
		s.route("/logout", r -> {
			String loginId = r.str("loginId");
			if (loginId != null) {
				r.store.sessions.remove(loginId);
			}
			return null;
		});
		s.route("/find_password", r -> {
			User u = r.store.byNameOrEmail(r.need("email").trim());
			if (u == null || u.email == null) {
				throw new Fail(306);
			}
			r.store.passwordResets.add(u.email);
			return null;
		});
		s.route("/change_password", Account::changePassword);
		s.route("/change_email", Account::changeEmail);
		s.route("/profile", r -> {
			User u = r.user();
			return new JSONObject().put("user", r.store.userWithIntroduce(u).put("reputation", u.reputation)
					.put("email", u.email == null ? JSONObject.NULL : u.email));
		});
		s.route("/change_username", r -> {
			User u = r.user();
			String name = r.need("userName").trim();
			User other = r.store.byNameOrEmail(name);
			if (other != null && other != u) {
				throw new Fail(301);
			}
			u.userName = name;
			return null;
		});
		s.route("/change_introduce", r -> {
			User u = r.user();
			String introduce = r.str("introduce");
			u.introduce = introduce == null ? "" : introduce.trim();
			return null;
		});
		s.route("/change_headpic", r -> {
			User u = r.user();
			String pic = r.str("headPic");
			if (pic != null && !pic.isEmpty() && !pic.equals("null")) {
				u.headPic = pic;
			}
			return new JSONObject().put("user", new JSONObject().put("headPic", u.headPic));
		});
		s.route("/upload_image", r -> {
			byte[] file = r.files.get("file");
			if (file == null || file.length == 0) {
				throw new Fail(400);
			}
			String name = String.valueOf(r.store.newId());
			r.store.images.put(name, file);
			return new JSONObject().put("url", r.store.base + "/image/" + name);
		});
		s.route("/get_setting", r -> {
			User u = r.user();
			return new JSONObject().put("setting",
					new JSONObject().put("closeFQ", u.closeFQ).put("closeFK", u.closeFK).put("closeFA", u.closeFA));
		});
		s.route("/change_setting", r -> {
			User u = r.user();
			u.closeFQ = r.id("closeFQ");
			u.closeFK = r.id("closeFK");
			u.closeFA = r.id("closeFA");
			return null;
		});
		s.route("/change_feedback", r -> {
			User u = r.user();
			r.store.feedback.add(u.id + ": " + r.need("title"));
			return null;
		});
	}

	static boolean isEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	static Object registerUser(Req r) throws Fail {
		String email = r.need("email").trim(), name = r.need("userName").trim(), password = r.need("password");
		if (!password.equals(r.str("confirmPassword"))) {
			throw new Fail(400);
		}
		if (!isEmail(email)) {
			throw new Fail(201);
		}
		if (r.store.byNameOrEmail(name) != null) {
			throw new Fail(301);
		}
		if (r.store.byNameOrEmail(email) != null) {
			throw new Fail(302);
		}
		User u = newUser(r.store);
		u.userName = name;
		u.email = email;
		u.password = password;
		return null;
	}

	static User newUser(Store st) {
		User u = new User();
		u.id = st.newId();
		u.headPic = st.pic("user" + u.id + ".png");
		u.reputation = NEW_USER_REPUTATION;
		st.users.put(u.id, u);
		return u;
	}

	/** "email" holds the user name or the email address. */
	static Object login(Req r) throws Exception {
		User u = r.store.byNameOrEmail(r.need("email").trim());
		if (u == null) {
			throw new Fail(306);
		}
		if (u.password == null || !u.password.equals(r.str("password"))) {
			throw new Fail(303);
		}
		return new JSONObject().put("loginId", r.store.login(u))
				.put("user", new JSONObject().put("id", u.id).put("userName", Store.name(u)));
	}

	/** "token" is the WeChat unionid: a new one creates an account without a user name. */
	static Object weixinLogin(Req r) throws Exception {
		String unionid = r.need("token");
		User u = null;
		for (User x : r.store.users.values()) {
			if (unionid.equals(x.unionid)) {
				u = x;
			}
		}
		if (u == null) {
			u = newUser(r.store);
			u.unionid = unionid;
		}
		JSONObject user = new JSONObject().put("id", u.id).put("", u.id)
				.put("userName", u.userName == null ? JSONObject.NULL : u.userName);
		return new JSONObject().put("loginId", r.store.login(u)).put("user", user);
	}

	static Object changePassword(Req r) throws Fail {
		User u = r.user();
		// a WeChat account has no password yet: it sets one, whatever the original field holds
		if (u.password != null && !u.password.equals(r.str("password"))) {
			throw new Fail(313);
		}
		String password = r.need("newPassword");
		if (!password.equals(r.str("confirmNewPassword"))) {
			throw new Fail(400);
		}
		u.password = password;
		return null;
	}

	static Object changeEmail(Req r) throws Fail {
		User u = r.user();
		String email = r.need("email").trim();
		if (!isEmail(email)) {
			throw new Fail(201);
		}
		User other = r.store.byNameOrEmail(email);
		if (other != null && other != u) {
			throw new Fail(302);
		}
		u.email = email;
		return null;
	}
}

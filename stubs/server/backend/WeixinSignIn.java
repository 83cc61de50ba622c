/*
 * Plain stand-in for WeChat's sign-in server (a sign-in service, not rebuilt): it only answers the two calls the
 * app makes after WeChat authorisation, deterministically from the code, so the app's WeChat login can run.
 * code C -> access_token "token-C", openid "open-C", unionid "union-C"; userinfo -> nickname "微信用户C".
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class WeixinSignIn {

	static void register(Server s, HttpServer http) throws Exception {
		http.createContext("/sns/oauth2/access_token", ex -> reply(ex, () -> {
			String code = new Server.Req(s, ex).str("code");
			JSONObject out = code == null || code.isEmpty() ? new JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
					: new JSONObject().put("access_token", "token-" + code).put("expires_in", 7200).put("openid", "open-" + code)
							.put("unionid", "union-" + code);
			return out;
		}));
		http.createContext("/sns/userinfo", ex -> reply(ex, () -> {
			String token = new Server.Req(s, ex).str("access_token");
			JSONObject out = token == null || !token.startsWith("token-") ? new JSONObject().put("errcode", 40014).put("errmsg", "invalid access_token")
					: new JSONObject().put("openid", "open-" + token.substring(6)).put("nickname", "微信用户" + token.substring(6))
							.put("headimgurl", s.base + "/image/wx-" + token.substring(6) + ".png").put("unionid", "union-" + token.substring(6));
			return out;
		}));
	}

	private static void reply(HttpExchange ex, Callable<JSONObject> body) throws IOException {
		try {
			Server.send(ex, "application/json; charset=utf-8", body.call().toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			ex.close();
		}
	}
}

package zenmenix.shiqu;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in a preferences file of its own between shares.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_access_token";
	private static final String KEY_TOKEN = "token";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_TOKEN, token.getToken());
		editor.commit();
	}

	/**
	 * Gives null when no token has been saved.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		String saved = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
		if (saved == null) {
			return null;
		}
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken(saved);
		return token;
	}
}

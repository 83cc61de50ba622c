/*
 * Signs the user in with a name or email and password, or hands off to WeChat authorization, and
 * then closes itself. login checks the network and both fields, and LoginTask posts the form off
 * the main thread. On a success reply, LoginTask stores the login id, user id and name in MyApp,
 * starts the unread notice check and closes. onResume closes the screen whenever MyApp already
 * reports a login, which covers logins finished on other screens. A screen opened with source
 * "profile" reopens the profile screen as it closes.
 */
package zenmenix.shiqu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import zenmenix.shiqu.profile.ProfileActivity;
import zenmenix.shiqu.setting.FindPasswordActivity;
import zenmenix.shiqu.task.DownloadImageTask;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText edittext_username_or_email;
	private EditText edittext_password;

	// The screen that sent the user here, or null
	private String source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// This is null when the starting intent has no "source" extra. close() only compares it
		// through equals on the literal, so null is harmless.
		source = getIntent().getStringExtra("source");

		edittext_username_or_email = (EditText)findViewById(R.id.edittext_username_or_email);
		edittext_password = (EditText)findViewById(R.id.edittext_password);

		MyApp appState = ((MyApp)getApplicationContext());
		// The day's question picture held in MyApp fills the header image. With no picture or no
		// network, the layout's own image stays.
		if (appState.getTodayQuestionPic() != null && Utils.isNetworkConnected(this)) {
			DownloadImageTask task = new DownloadImageTask((ImageView)findViewById(R.id.imageview_login));
			task.execute(appState.getTodayQuestionPic());
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A login through WeChat or after registering closes this screen too
		if (((MyApp)getApplicationContext()).isLogin()) {
			close();
		}
	}

	public void cancel(View view) {
		finish();
	}

	public void close() {
		// The profile screen closed itself before sending the user here
		if ("profile".equals(source)) {
			startActivity(new Intent(this, ProfileActivity.class));
		}
		finish();
	}

	public void register(View view) {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	public void forgetPassword(View view) {
		startActivity(new Intent(this, FindPasswordActivity.class));
	}

	public void weixinLogin(View view) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "login";
		MyApp.getWeixinAPI().sendReq(req);
	}

	public void login(View view) {
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			return;
		}
		// isEmpty trims, so a field holding only spaces counts as empty.
		if (Utils.isEmpty(edittext_username_or_email.getText()) || Utils.isEmpty(edittext_password.getText())) {
			Utils.showMsg(getApplicationContext(), "请填写用户名或邮箱和密码");
			return;
		}
		LoginTask task = new LoginTask(this);
		task.execute(edittext_username_or_email.getText().toString(), edittext_password.getText().toString());
	}

	class LoginTask extends AsyncTask<String, Integer, String> {

		ProgressDialog pdialog;

		/**
		 * The dialog is shown from the constructor, which runs on the main thread when login
		 * builds the task. It stays up until onPostExecute dismisses it.
		 */
		public LoginTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("登录中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.LOGIN_URL);

			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			// The first field goes out under the key "email", whether the user typed a name or an
			// email.
			requestParams.add(new BasicNameValuePair("email", params[0]));
			requestParams.add(new BasicNameValuePair("password", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// This is reached on a non-200 status or any exception. errno 1234 matches neither
			// known code, so onPostExecute shows the generic error message.
			return "{status:1, errno:1234}";
		}

		protected void onPostExecute(String result) {
			// The dialog is dismissed before parsing, so it closes on every outcome, including a
			// reply that is not JSON.
			pdialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject(result);
				int status = responseJson.getInt("status");
				if (status == 1) {
					if (responseJson.getInt("errno") == 306) {
						Utils.showMsg(getApplicationContext(), "邮箱未被注册");
					} else if (responseJson.getInt("errno") == 303) {
						Utils.showMsg(getApplicationContext(), "用户名或邮箱与密码不匹配");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (status == 0) {
					MyApp appState = ((MyApp)getApplicationContext());
					JSONObject resultJson = responseJson.getJSONObject("result");
					// setLoginId must run before checkUnReadNotice, which sends nothing unless
					// isLogin already sees a login id. Each of these setters also commits its
					// value to preferences.
					appState.setLoginId(resultJson.getString("loginId"));
					appState.setUserId(resultJson.getJSONObject("user").getString("id"));
					appState.setUserName(resultJson.getJSONObject("user").getString("userName"));
					appState.setFromWeiXin(false);
					appState.checkUnReadNotice();
					// This stays set for other screens to read after this one closes.
					appState.setJustLogin(true);
					Utils.showMsg(getApplicationContext(), "登录成功");
					close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

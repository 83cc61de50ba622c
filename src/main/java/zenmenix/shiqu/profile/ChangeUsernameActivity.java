/*
 * Lets the user change the account's username and post it to the server. onCreate fills an
 * emoji-filtered field from the "content" extra, and submit checks the network, then emptiness,
 * then Utils.validateUsername before starting ChangeUsernameTask. The task posts loginId and
 * userName as a UTF-8 form in the background and returns the reply body or a fallback error reply.
 * onPostExecute maps the JSON status and errno to a message and closes the screen only when the
 * change succeeded.
 */
package zenmenix.shiqu.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.filter.EmojiFilter;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChangeUsernameActivity extends BaseActivity {

	private EditText edittext_username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_username);
		edittext_username = (EditText) findViewById(R.id.edittext_username);
		// Passing a one-element array makes EmojiFilter the only filter on this field.
		edittext_username.setFilters(new InputFilter[] { new EmojiFilter() });
		// The extra holds the current username; when it is absent the field starts as laid out.
		String content = this.getIntent().getStringExtra("content");
		if (content != null) {
			edittext_username.setText(content);
		}
		// Only a message is shown offline; the user can still type, and submit checks the network
		// again.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(this.getApplicationContext(), this.getResources()
					.getString(R.string.no_network));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void cancel(View view) {
		this.finish();
	}

	public void close() {
		this.finish();
	}

	public void submit(View view) {
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(this.getApplicationContext(), this.getResources()
					.getString(R.string.no_network));
		} else {
			// Emptiness is tested first, so an empty field gets its own message instead of the
			// format message below.
			if (Utils.isEmpty(edittext_username.getText())) {
				Utils.showMsg(this.getApplicationContext(), "请填写用户名");
			} else if (!Utils.validateUsername(edittext_username.getText().toString())) {
				Utils.showMsg(this.getApplicationContext(), "用户名只能由英文字母、数字和汉字组成，长度为4-16个字符");
			} else {
				MyApp appState = ((MyApp) this.getApplicationContext());
				ChangeUsernameTask task = new ChangeUsernameTask(this);
				task.execute(appState.getLoginId(), edittext_username.getText().toString());
				// The changed flag is set once the task starts, not after a successful reply, so
				// it is true even if the server then rejects the name.
				appState.setIsUsernameChanged(true);
			}
		}
	}

	class ChangeUsernameTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		/**
		 * Construction shows the progress dialog at once, which is why the task is built on the UI
		 * thread inside submit; onPostExecute always dismisses it.
		 */
		public ChangeUsernameTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("提交中...");
			pdialog.show();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CHANGE_USERNAME_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("userName", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);

				// Only a 200 reply returns its body; other codes and exceptions reach the fallback
				// below.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// This fallback has status 1 and an errno that is neither 500 nor 301, so it ends in
			// the system error message.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				// Status 1 is a failure: errno 500 means not logged in, 301 means the name is
				// taken, anything else is a system error. Status 0 is success; other status values
				// show nothing.
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(ChangeUsernameActivity.this
								.getApplicationContext(), "用户未登录");
					} else if (json.getInt("errno") == 301) {
						Utils.showMsg(ChangeUsernameActivity.this
								.getApplicationContext(), "用户名已被注册");
					} else {
						Utils.showMsg(ChangeUsernameActivity.this
								.getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					Utils.showMsg(ChangeUsernameActivity.this
							.getApplicationContext(), "修改成功");
					ChangeUsernameActivity.this.close();
				}
			} catch (Exception e) {
				// Non-JSON replies or missing keys are only logged; the dialog is already gone and
				// the screen stays open.
				e.printStackTrace();
			}
		}
	}

}

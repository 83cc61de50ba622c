/*
 * Lets the user edit a short profile introduction and post it to the server. onCreate fills an
 * emoji-filtered field from the "content" extra, and submit checks the network and the length
 * before starting ChangeIntroduceTask. The task posts loginId and introduce as a UTF-8 form on a
 * background thread and returns the reply body, or a fallback error reply. onPostExecute turns the
 * JSON status into a message and finishes the activity only on success.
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

public class ChangeIntroduceActivity extends BaseActivity {

	private EditText edittext_introduce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_introduce);
		// The field is set up before the network check, so submit can read it when the screen
		// opened offline.
		edittext_introduce = (EditText) findViewById(R.id.edittext_introduce);
		// setFilters replaces the whole filter array, so EmojiFilter is the only input filter on
		// the field, whatever the layout declares.
		edittext_introduce.setFilters(new InputFilter[] { new EmojiFilter() });
		// The extra carries the current text; without it the field keeps whatever the layout gives
		// it.
		String content = this.getIntent()
				.getStringExtra("content");
		if (content != null) {
			edittext_introduce.setText(content);
		}
		// Being offline only shows a message here; the screen stays open and submit checks the
		// network again.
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
			// The limit counts UTF-16 chars of the typed text: 30 chars are sent, 31 are rejected,
			// and an empty text passes and is sent.
			if (edittext_introduce.getText().toString().length() > 30) {
				Utils.showMsg(this.getApplicationContext(), "长度不超过30字");
			} else {
				MyApp appState = ((MyApp) this.getApplicationContext());
				ChangeIntroduceTask task = new ChangeIntroduceTask(this);
				task.execute(appState.getLoginId(), edittext_introduce.getText().toString());
				// The changed flag is set as soon as the task is started, before the server
				// answers and whatever it answers.
				appState.setIsIntroduceChanged(true);
			}
		}
	}

	class ChangeIntroduceTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		/**
		 * The dialog is built and shown in the constructor, so the task has to be created on the
		 * UI thread; onPostExecute dismisses it on every outcome.
		 */
		public ChangeIntroduceTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("提交中...");
			pdialog.show();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CHANGE_INTRODUCE_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("introduce", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);

				// A non-200 reply or any exception falls through to the fallback return below.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// The fallback has status 1 and an errno other than 500, so onPostExecute shows the
			// generic system error message.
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
				// Status 1 is a failure, with errno 500 meaning the user is not logged in; status
				// 0 is success; any other status shows nothing and leaves the screen open.
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(ChangeIntroduceActivity.this
								.getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(ChangeIntroduceActivity.this
								.getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					Utils.showMsg(ChangeIntroduceActivity.this
							.getApplicationContext(), "修改成功");
					ChangeIntroduceActivity.this.close();
				}
			} catch (Exception e) {
				// A reply that is not JSON or lacks status or errno is only logged, and the dialog
				// has already been dismissed above.
				e.printStackTrace();
			}
		}
	}

}

/*
 * Runs the settings screen: it shows how much space the image cache takes on external storage and
 * loads three server-side flags for the logged-in user into three switches. Any toggle posts all
 * three flags back. The three close fields are the shared state: GetSettingTask and the switch
 * listeners write them, and changeSetting reads them. The login id comes from the MyApp
 * application object for both the fetch and the update. Logout clears that object's session fields
 * and finishes the activity.
 */
package zenmenix.shiqu.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.ShareActivity;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.WebviewActivity;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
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

public class SettingActivity extends BaseActivity {

	/**
	 * Server values with the switch sense inverted: 0 when the matching switch is checked, 1 when
	 * it is unchecked. As int fields they start at 0 until a listener or GetSettingTask writes
	 * them.
	 */
	private int closeFQ, closeFK, closeFA;
	private Switch switch_closeFQ, switch_closeFK, switch_closeFA;
	private TextView textview_image_cache_size;
	private TextView textview_change_email, textview_change_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// This lookup runs before the network check, so clearImageCache can still update the size
		// label offline, even though the other views stay unset.
		textview_image_cache_size = (TextView)findViewById(R.id.textview_image_cache_size);

		// Without a network the activity stays open, but no other views are looked up, no
		// listeners are attached and no settings are fetched.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources()
					.getString(R.string.no_network));
			return;
		}
		
		textview_change_email = (TextView)findViewById(R.id.textview_change_email);
		textview_change_password = (TextView)findViewById(R.id.textview_change_password);
		
		MyApp appState = (MyApp)getApplicationContext();
		
		// For a login the application object marks as coming from WeiXin, the email and password
		// rows are relabelled to ask the user to set them rather than change them.
		if(appState.isFromWeiXin()) {
			textview_change_email.setText("设置邮箱");
			textview_change_password.setText("设置密码");
		}
		
		
		switch_closeFQ = (Switch)findViewById(R.id.switch_closeFQ);
		switch_closeFK = (Switch)findViewById(R.id.switch_closeFK);
		switch_closeFA = (Switch)findViewById(R.id.switch_closeFA);
		
		switch_closeFQ.setSwitchTextAppearance(this, R.style.F2);
		switch_closeFK.setSwitchTextAppearance(this, R.style.F2);
		switch_closeFA.setSwitchTextAppearance(this, R.style.F2);

		//获取图片缓存占用空间大小，单位MB
		textview_image_cache_size.setText(calculateSpaceOnSDCard() + "MB");
		
		// Maps checked to 0 and unchecked to 1, then posts all three current flags, not just this
		// one. Each toggle starts its own request task.
		switch_closeFQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					SettingActivity.this.closeFQ = 0;
				} else {
					SettingActivity.this.closeFQ = 1;
				}
				changeSetting();
			}
		});
		
		
		// Same mapping as the first switch, applied to closeFK.
		switch_closeFK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					SettingActivity.this.closeFK = 0;
				} else {
					SettingActivity.this.closeFK = 1;
				}
				changeSetting();
			}
		});
		
		// Same mapping as the first switch, applied to closeFA.
		switch_closeFA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					SettingActivity.this.closeFA = 0;
				} else {
					SettingActivity.this.closeFA = 1;
				}
				changeSetting();
			}
		});
		
		// The login id becomes params[0], the only form field the fetch sends.
		GetSettingTask getsettingtask = new GetSettingTask();
		getsettingtask.execute(new String[] {
				
				appState.getLoginId()
				
		});
	}
	
	/**
	 * The network is checked again here because listeners can call this at any time. Offline, the
	 * field has already changed but nothing is posted. The array order (loginId, FQ, FK, FA) must
	 * match the params indexes read in ChangeSettingTask.doInBackground.
	 */
	public void changeSetting() {
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources()
					.getString(R.string.no_network));
			return;
		}
		
		MyApp appState = (MyApp)getApplicationContext();
		
		ChangeSettingTask changesettingtask = new ChangeSettingTask();
		changesettingtask.execute(new String[] {
				
				appState.getLoginId(),
				String.valueOf(closeFQ),
				String.valueOf(closeFK),
				String.valueOf(closeFA)
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics library can time this screen's session.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void cancel(View view) {
		finish();
	}

	/**
	 * Takes no View, unlike cancel; LogoutTask calls it after a successful logout.
	 */
	public void close() {
		finish();
	}

	public void changeEmail(View view) {
		Intent intent = new Intent(this, ChangeEmailActivity.class);
		startActivity(intent);
	}

	public void changePassword(View view) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}
	
	public void inviteFriends(View view) {
		Intent intent = new Intent(this, ShareActivity.class);
		// Passes the invite type, description text, download link and a source tag as extras for
		// the share screen.
		intent.putExtra("type", Constants.INVITE);
		intent.putExtra("invite_title", Constants.APP_DESCRIPTION);
		intent.putExtra("invite_url", Constants.APP_DOWNLOAD);
		intent.putExtra("source", "invite");
		startActivity(intent);
	}

	public void sendFeedback(View view) {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * Deletes only the direct children of the cache directory. listFiles returns null when the
	 * directory is missing or not a directory, and then nothing is deleted. Each delete result is
	 * ignored, so the label is set to 0MB and the success message shows either way.
	 */
	public void clearImageCache(View view) {
		File dir = new File(Environment.getExternalStorageDirectory(),Constants.CACHE_DIR);
		File[] files = dir.listFiles();
		if( files != null) {
            for (File file : files) {
            	file.delete();
            }
		}
		textview_image_cache_size.setText("0MB");
		Utils.showMsg(getApplicationContext(), "清除成功");
	}

	public void aboutShiqu(View view) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", "关于识趣");
		intent.putExtra("url", Constants.ABOUT_URL);
		startActivity(intent);
	}
	
	public void logoff(View view) {
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources()
					.getString(R.string.no_network));
			return;
		}
		// The constructor shows the progress dialog at once, before execute starts. The params
		// array is empty because the logout request sends no form fields.
		LogoutTask logouttask = new LogoutTask(this);
		String[] params = {};
		logouttask.execute(params);
	}

	/**
	 * Adds up the lengths of the direct children only and integer-divides by 1,000,000 (decimal
	 * megabytes), dropping any remainder. For example, 2,500,000 bytes gives 2, and anything under
	 * 1,000,000 gives 0.
	 */
	private int calculateSpaceOnSDCard() {
		int size = 0;
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIR);
		File[] files = dir.listFiles();
		if(files != null) {
            for (File file : files) {
                    size += file.length();
            }
		}
		return size/1000000;
	}
	
	/**
	 * Posts the four flags as a UTF-8 form to the change-setting URL. A non-200 status or any
	 * exception falls back to a fixed JSON string.
	 */
	class ChangeSettingTask extends AsyncTask<String, Integer, String> {
		public ChangeSettingTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CHANGE_SETTING_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("closeFQ", params[1]));
			httpParams.add(new BasicNameValuePair("closeFK", params[2]));
			httpParams.add(new BasicNameValuePair("closeFA", params[3]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = (new DefaultHttpClient()).execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// org.json accepts these unquoted keys, so the fallback parses. It has status 1 and
			// errno 1234, which is not 500, so onPostExecute shows the generic system-error
			// message.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// Status 1 with errno 500 means the user is not logged in; any other errno gets
				// the generic message. Status 0 changes nothing on screen because the switch
				// already shows the new value. A 200 body that is not JSON, or lacks these keys,
				// lands in the catch and is only printed.
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	/**
	 * Same transport and fallback as ChangeSettingTask, but it sends only loginId. On success it
	 * loads the fields and switches from the response.
	 */
	class GetSettingTask extends AsyncTask<String, Integer, String> {
		public GetSettingTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.GET_SETTING_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = (new DefaultHttpClient()).execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					// Expects the flags under result.setting. If any key is missing, the catch
					// stops the update and no switch changes. All three are read before any switch
					// is set, since setChecked fires the listeners, which post all three fields.
					JSONObject setting = json.getJSONObject("result").getJSONObject("setting");
					closeFQ = setting.getInt("closeFQ");
					closeFK = setting.getInt("closeFK");
					closeFA = setting.getInt("closeFA");
					if(closeFQ == 0) {
						switch_closeFQ.setChecked(true);
					} else {
						switch_closeFQ.setChecked(false);
					}
					
					if(closeFK == 0) {
						switch_closeFK.setChecked(true);
					} else {
						switch_closeFK.setChecked(false);
					}
					
					if(closeFA == 0) {
						switch_closeFA.setChecked(true);
					} else {
						switch_closeFA.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	class LogoutTask extends AsyncTask<String, Integer, String> {

		/**
		 * Created and shown from the constructor, which runs on the calling UI thread, and
		 * dismissed in onPostExecute.
		 */
		ProgressDialog pdialog;

		public LogoutTask(Context context) {
			super();
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.LOGOUT_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = (new DefaultHttpClient()).execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			// Skips the dismiss when the activity has already been destroyed.
			if (!isDestroyed()) {
				pdialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(result);
				// Unlike the settings tasks, every status 1 gets the generic message here,
				// whatever the errno. On status 0, the session fields in the application object
				// are reset to "0", unread notices are cleared and the just-logged-off flag is
				// set, all before close finishes this screen.
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					MyApp appState = ((MyApp) getApplicationContext());
					appState.setLoginId("0");
					appState.setUserId("0");
					appState.setUserName("0");
					appState.setUnReadNoticeCount("0");
					appState.removeUnReadNotice();
					appState.setJustLogoff(true);
					close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
}

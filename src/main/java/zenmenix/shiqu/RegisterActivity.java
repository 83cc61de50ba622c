/*
 * Collects a sign-up form, checks it on the device, posts it to the register endpoint on a
 * background thread and, on success, logs in with the same email and password. The login reply's
 * session values are stored on the shared application object before the screen closes. submit runs
 * its checks in order and stops at the first failure with a toast. RegisterTask keeps the email
 * and password from its background step so its result handler can start LoginTask. Both tasks
 * return the body of an HTTP 200 reply or a fixed JSON string with status 1, so their parsers
 * always find a status.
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

import zenmenix.shiqu.task.DownloadImageTask;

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

public class RegisterActivity extends BaseActivity{

	private EditText edittext_username;
	private EditText edittext_email;
	private EditText edittext_password;
	private EditText edittext_confirm_password;
	
	/**
	 * Shows the picture whose address is held by the application object, loaded by a
	 * DownloadImageTask when that address is not null.
	 */
	private ImageView imageview_register;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);		
		
		// Offline, the screen keeps only its bare layout and no picture is loaded; submit repeats
		// this check before sending anything.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			return;
		}
		
		imageview_register = (ImageView)findViewById(R.id.imageview_register);
		// The application object is shared across screens; LoginTask later writes the session
		// values to it.
		MyApp appState = ((MyApp)getApplicationContext());
		if(appState.getTomorrowQuestionPic()!=null){
			DownloadImageTask task = new DownloadImageTask(imageview_register);
			task.execute(appState.getTomorrowQuestionPic());
		}
	}
	
	/**
	 * Pauses the Umeng analytics session; it pairs with onResume.
	 */
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Takes a View so the layout can bind it as a click handler; close does the same without one,
	 * for LoginTask.
	 */
	public void cancel(View view) {
		finish();
	}

	public void close(){
		finish();
	}
	
	public void submit(View view) {
		
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			return;
		}
		
		// The fields are looked up on each submit, not in onCreate.
		edittext_username = (EditText)findViewById(R.id.edittext_username);
		edittext_email = (EditText)findViewById(R.id.edittext_email);
		edittext_password = (EditText)findViewById(R.id.edittext_password);
		edittext_confirm_password = (EditText)findViewById(R.id.edittext_confirm_password);
		
		// Emptiness is checked before the format checks, so a blank form gets a single message.
		if (Utils.isEmpty(edittext_username.getText()) || 
					Utils.isEmpty(edittext_email.getText()) || 
					Utils.isEmpty(edittext_password.getText()) || 
					Utils.isEmpty(edittext_confirm_password.getText())) {
			Utils.showMsg(this.getApplicationContext(), "请完整填写注册信息");
			return;
		}
		
		if (!Utils.validateUsername(edittext_username.getText().toString())) {
			Utils.showMsg(getApplicationContext(), "用户名只能由英文字母、数字和汉字组成，长度为4-16个字符");
			return;
		}
		
		if (!Utils.validateEmail(edittext_email.getText().toString())) {
			Utils.showMsg(getApplicationContext(), "邮箱格式不正确");
			return;
		}
		
		// Each password field is validated on its own, and only then are the two compared for
		// equality.
		if (!Utils.validatePassword(edittext_password.getText().toString()) || 
				!Utils.validatePassword(edittext_confirm_password.getText().toString())) {
			Utils.showMsg(getApplicationContext(), "密码长度不少于6个字符，不超过16个字符，且不能含有特色字符，如@ * $等");
			return;
		}
		
		if (!edittext_password.getText().toString().equals(edittext_confirm_password.getText().toString())) {
			Utils.showMsg(getApplicationContext(), "两次输入密码不一致");
			return;
		}
		
		// The order of arguments is email, user name, password, confirmation; doInBackground reads
		// them by index 0 to 3.
		RegisterTask task = new RegisterTask(this);
		task.execute(edittext_email.getText().toString(), edittext_username.getText().toString(),
								edittext_password.getText().toString(), edittext_confirm_password.getText().toString());
	}
	
	public void aboutTerms(View view){
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", "识趣协议");
		intent.putExtra("url", Constants.ABOUT_URL);
		this.startActivity(intent);
	}
	
	class RegisterTask extends AsyncTask<String, Integer , String> {
		
		ProgressDialog pdialog;
		String email;
		String password;
		
		/**
		 * The dialog is shown from the constructor, which submit calls on the UI thread, and is
		 * dismissed in onPostExecute.
		 */
		public RegisterTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.REGISTER_URL);
			
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new BasicNameValuePair("email", params[0]));
			requestParams.add(new BasicNameValuePair("userName", params[1]));
			requestParams.add(new BasicNameValuePair("password", params[2]));
			requestParams.add(new BasicNameValuePair("confirmPassword", params[3]));
			
			// Kept in fields because onPostExecute receives only the reply string and needs them
			// to start the login.
			email = params[0];
			password = params[2];
			
			try {
				request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				// Any status other than 200 skips the body and falls through to the fallback
				// string.
				if (response.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(response.getEntity());
					return result;
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// Fallback response, reported as a system error
			return "{status:1, errno:1234}";
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void onPreExecute() {
		}
		
		protected void onPostExecute(String result) {
			// Dismissed before parsing so the dialog closes even when the reply is not valid JSON;
			// a destroyed screen's dialog went with its window.
			if(!isDestroyed()) {
				pdialog.dismiss();
			}
			try {
				JSONObject responseJson = new JSONObject(result);
				// Status 1 picks a message by errno, status 0 means success, and any other status
				// shows nothing. For example, the fallback {status:1, errno:1234} has errno
				// neither 301 nor 302, so the generic error message is shown; org.json accepts its
				// unquoted keys.
				int status = responseJson.getInt("status");
				if(status == 1){
					if(responseJson.getInt("errno")==301){
						Utils.showMsg(getApplicationContext(), "用户名已被注册");
					} else if(responseJson.getInt("errno")==302){
						Utils.showMsg(getApplicationContext(), "邮箱已被注册");
					}else{
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(status == 0){
					Utils.showMsg(getApplicationContext(), "注册成功");
					// Logs in straight away with the email and password saved in doInBackground.
					LoginTask loginTask = new LoginTask();
					loginTask.execute(email, password);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void onProgressUpdate(Integer... progress) {
		}
	}
	

	class LoginTask extends AsyncTask<String, Integer , String> {
		
		public LoginTask() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.LOGIN_URL);
			
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			// Reads email and password by index, matching the order of loginTask.execute(email,
			// password).
			requestParams.add(new BasicNameValuePair("email", params[0]));
			requestParams.add(new BasicNameValuePair("password", params[1]));
			
			try {
				request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(response.getEntity());
					return result;
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// Fallback response, reported as a system error
			return "{status:1, errno:1234}";
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void onPreExecute() {
		}
		
		protected void onPostExecute(String result) {
			try {
				JSONObject responseJson = new JSONObject(result);
				int status = responseJson.getInt("status");
				if(status == 1){
					// Errno 306 and 303 have their own messages; anything else, the fallback
					// string included, gets the generic one.
					if(responseJson.getInt("errno")==306){
						Utils.showMsg(getApplicationContext(), "邮箱未被注册");
					} else if(responseJson.getInt("errno")==303){
						Utils.showMsg(getApplicationContext(), "用户名或邮箱与密码不匹配");
					}else{
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(status == 0){
					MyApp appState = ((MyApp)getApplicationContext());
					// The session values are read from result and result.user and stored one by
					// one; a missing key throws, which the catch below logs, leaving the screen
					// open with only the values set before it.
					String loginId = responseJson.getJSONObject("result").getString("loginId");
					appState.setLoginId(loginId);
					String userId = responseJson.getJSONObject("result").getJSONObject("user").getString("id");
					appState.setUserId(userId);
					String userName = responseJson.getJSONObject("result").getJSONObject("user").getString("userName");
					appState.setUserName(userName);
					
					// Finishes the screen only after the session values are stored.
					close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void onProgressUpdate(Integer... progress) {
		}
	}
}

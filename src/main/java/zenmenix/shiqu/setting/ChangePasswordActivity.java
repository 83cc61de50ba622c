/*
 * Lets a signed-in user change their password. submit checks the network, that all three fields
 * are filled, that each passes Utils.validatePassword and that the new and confirmation entries
 * match, then starts ChangePasswordTask. The task posts the login id and the three passwords as a
 * UTF-8 form on a background thread. It replaces network errors and non-200 replies with a fixed
 * error reply. On the UI thread it maps the JSON status and errno to a toast and finishes the
 * activity on success.
 */
package zenmenix.shiqu.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	/**
	 * All three fields are bound in onCreate and read only in submit.
	 */
	private EditText edittext_original_password, edittext_new_password, edittext_confirm_new_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		edittext_original_password = (EditText) findViewById(R.id.edittext_original_password);
		edittext_new_password = (EditText) findViewById(R.id.edittext_new_password);
		edittext_confirm_new_password = (EditText) findViewById(R.id.edittext_confirm_new_password);
		// With no network only a message appears. The form stays usable, and submit checks again.
		if(!Utils.isNetworkConnected(ChangePasswordActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
	}
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	public void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	public void cancel(View view) {
		finish();
	}
	public void close() {
		finish();
	}
	public void submit(View view) {
		// check network
		if(!Utils.isNetworkConnected(ChangePasswordActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
		else {
			// Emptiness is checked before format, so a blank field gets the fill-in-everything
			// prompt rather than the length and character rule.
			if(Utils.isEmpty(edittext_original_password.getText()) ||
					Utils.isEmpty(edittext_new_password.getText()) ||
					Utils.isEmpty(edittext_confirm_new_password.getText())) {
				Utils.showMsg(getApplicationContext(), "请完整填写密码信息");
			}
			else if(!Utils.validatePassword(edittext_original_password.getText().toString()) ||
					!Utils.validatePassword(edittext_new_password.getText().toString()) ||
					!Utils.validatePassword(edittext_confirm_new_password.getText().toString())){
				Utils.showMsg(getApplicationContext(), "密码长度不少于6个字符，不超过16个字符，且不能含有特色字符，如@ * $等");
			}
			else if(! edittext_new_password.getText().toString().equals(edittext_confirm_new_password.getText().toString())) {
				Utils.showMsg(getApplicationContext(), "两次输入密码不一致");
			}
			else {
				MyApp appState = ((MyApp)getApplicationContext());
				ChangePasswordTask edittask = new ChangePasswordTask(ChangePasswordActivity.this);
				// Four parameters are passed in the order doInBackground reads them: loginId,
				// original, new and confirmation as params[0] to params[3].
				edittask.execute(appState.getLoginId(), edittext_original_password.getText().toString(),
						edittext_new_password.getText().toString(), edittext_confirm_new_password.getText().toString());
			}
		}
	}
	class ChangePasswordTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public ChangePasswordTask(Context context) {
			// The dialog is shown during construction on the UI thread, so onPreExecute has
			// nothing to do.
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CHANGE_PASSWORD_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("loginId", params[0]));
			nameValuePairs.add(new BasicNameValuePair("password", params[1]));
			nameValuePairs.add(new BasicNameValuePair("newPassword", params[2]));
			// The confirmation is sent as well, even though it already equals the new password
			// locally.
			nameValuePairs.add(new BasicNameValuePair("confirmNewPassword", params[3]));
			try{  
	            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));  
	            HttpClient client = new DefaultHttpClient();   
	            HttpResponse httpResponse = client.execute(request);   
	            // Any status other than 200 skips the body and returns the fallback reply.
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
	                String content = EntityUtils.toString(httpResponse.getEntity());
	                return content;
	            }
	    	}
	    	catch(Exception e){
	    		System.err.println(e.toString());
	    	}
	    	
	    	// The lenient org.json parser reads this fallback as status 1 with errno 1234, which
	    	// leads to the generic system-error toast.
	    	return "{status:1, errno:1234}";
		}
		
	    protected void onProgressUpdate(Integer... progress) {
	        
	    }
	    @Override
	    protected void onPostExecute(String result) {
	       if(!isDestroyed()) {
	       	pdialog.dismiss();
	       }
	       try {
	    	   JSONObject json = new JSONObject(result);
	    	   // For status 1, errno 500 means not logged in and 313 means the original password
	    	   // is wrong. Any other errno, including the fallback's 1234, shows the generic
	    	   // message and keeps the screen open.
	    	   if(json.getInt("status") == 1) {
	    		   if(json.getInt("errno") == 500) {
	    			   Utils.showMsg(getApplicationContext(), "用户未登录");
	    		   }
	    		   else if(json.getInt("errno") == 313) {
	    			   Utils.showMsg(getApplicationContext(), "原密码不正确");
	    		   }
	    		   else {
	    			   Utils.showMsg(getApplicationContext(), "系统异常");
	    		   }
	    	   }
	    	   else if(json.getInt("status") == 0) {
	    		   Utils.showMsg(getApplicationContext(), "修改成功");
	    		   close();
	    	   } 
	       } catch(Exception e) {
	    	   e.printStackTrace();
	       }
			
	    }
	}
}

/*
 * Lets the user change the email on their account. On open, GetEmailTask fetches the profile for
 * the login id and fills the field with the current address. On submit, the input is checked and
 * ChangeEmailTask posts the new address. Both tasks show a progress dialog as soon as they are
 * built. Each posts a UTF-8 form on a background thread, replaces any failure with a fixed error
 * reply, and turns the JSON status and errno into a toast on the UI thread. Only a successful
 * change finishes the activity.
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

public class ChangeEmailActivity extends BaseActivity {
	/**
	 * Bound once in onCreate. submit reads it, and GetEmailTask writes the current address into
	 * it.
	 */
	private EditText edittext_email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_email);
		edittext_email = (EditText) findViewById(R.id.edittext_email);
		// With no network no prefill request is sent, but the screen stays open.
		if(!Utils.isNetworkConnected(ChangeEmailActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
		else {
			MyApp appState = ((MyApp)getApplicationContext());
			GetEmailTask getemailtask = new GetEmailTask(ChangeEmailActivity.this);
			// The login id from the application object is the only parameter, and GetEmailTask
			// reads it as params[0].
			getemailtask.execute(appState.getLoginId());
		}
	}
	/**
	 * Pause and resume are reported in pairs to the MobclickAgent analytics agent so it can time
	 * this screen.
	 */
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
	/**
	 * Called by ChangeEmailTask after a status 0 reply, unlike cancel, which takes a View so it
	 * can serve as a click handler.
	 */
	public void close() {
		finish();
	}
	/**
	 * Checks run in order and stop at the first failure: network, then empty field, then
	 * Utils.validateEmail. A blank field therefore gets the fill-in prompt, not the format
	 * message.
	 */
	public void submit(View view) {
		if(!Utils.isNetworkConnected(ChangeEmailActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
		else if(Utils.isEmpty(edittext_email.getText())){
			Utils.showMsg(getApplicationContext(), "请填写邮箱");
		}
		else if(!Utils.validateEmail(edittext_email.getText().toString())) {
			Utils.showMsg(getApplicationContext(), "邮箱格式不正确");
		}
		else {
			MyApp appState = ((MyApp)getApplicationContext());
			ChangeEmailTask edittask = new ChangeEmailTask(ChangeEmailActivity.this);
			// The order matters because doInBackground reads loginId from params[0] and the email
			// from params[1].
			edittask.execute(appState.getLoginId(), edittext_email.getText().toString());
		}
	}
	class ChangeEmailTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public ChangeEmailTask(Context context) {
			// The dialog is shown here on the calling UI thread, before execute, which is why
			// onPreExecute is empty.
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CHANGE_EMAIL_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("loginId", params[0]));
			nameValuePairs.add(new BasicNameValuePair("email", params[1]));
			try{  
	            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));  
	            HttpClient client = new DefaultHttpClient();   
	            HttpResponse httpResponse = client.execute(request);   
	            // Only HTTP 200 returns the body. Any other code, for example 404, falls through
	            // to the fallback reply below.
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
	                String content = EntityUtils.toString(httpResponse.getEntity());
	                return content;
	            }
	    	}
	    	catch(Exception e){
	    		System.err.println(e.toString());
	    	}
	    	
	    	// org.json accepts the unquoted keys in this fallback. Its errno 1234 matches no known
	    	// code, so a network failure ends in the generic system-error toast.
	    	return "{status:1, errno:1234}";
		}
		
	    protected void onProgressUpdate(Integer... progress) {
	        
	    }
	    @Override
	    protected void onPostExecute(String result) {
	       // The dialog is dismissed only while the activity still exists, because the dialog's
	       // window belongs to it.
	       if(!isDestroyed()) {
	       	pdialog.dismiss();
	       }
	       try {
	    	   JSONObject json = new JSONObject(result);
	    	   // Status 1 is an error, and the errno picks the toast: 500 not logged in, 302 email
	    	   // already registered, 201 bad format, anything else generic. For example,
	    	   // {"status":1,"errno":302} shows the already-registered toast and leaves the screen
	    	   // open.
	    	   if(json.getInt("status") == 1) {
	    		   if(json.getInt("errno") == 500) {
	    			   Utils.showMsg(getApplicationContext(), "用户未登录");
	    		   }
	    		   else if(json.getInt("errno") == 302) {
	    			   Utils.showMsg(getApplicationContext(), "邮箱已被注册");
	    		   }
	    		   else if(json.getInt("errno") == 201) {
	    			   Utils.showMsg(getApplicationContext(), "邮箱格式不正确");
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
	
	class GetEmailTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public GetEmailTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.PROFILE_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("loginId", params[0]));
			try{  
	            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));  
	            HttpClient client = new DefaultHttpClient();   
	            HttpResponse httpResponse = client.execute(request);   
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
	                String content = EntityUtils.toString(httpResponse.getEntity());
	                return content;
	            }
	    	}
	    	catch(Exception e){
	    		System.err.println(e.toString());
	    	}
	    	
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
	    	   if(json.getInt("status") == 1) {
	    		   if(json.getInt("errno") == 500) {
	    			   Utils.showMsg(getApplicationContext(), "用户未登录");
	    		   }
	    		   else {
	    			   Utils.showMsg(getApplicationContext(), "系统异常");
	    		   }
	    	   }
	    	   else if(json.getInt("status") == 0) {
	    		   // The address is expected at result.user.email. A missing result or user object
	    		   // throws, and the catch below handles it.
	    		   JSONObject user = json.getJSONObject("result").getJSONObject("user");
	    		   // A JSON null email leaves the field as it is instead of writing the text
	    		   // "null".
	    		   if(!user.isNull("email")) {
	    			   edittext_email.setText(user.getString("email"));
	    		   }
	    	   } 
	       } catch(Exception e) {
	    	   e.printStackTrace();
	       }
			
	    }
	}
}

/*
 * Asks the server to start password recovery for an email address. Unlike the other setting
 * screens, it sends only the email and no login id. submit checks the network, then non-empty
 * input, then Utils.validateEmail, and only then does FindPasswordTask post the address as a UTF-8
 * form on a background thread. The JSON status and errno pick a toast, and status 0 finishes the
 * activity.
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

public class FindPasswordActivity extends BaseActivity {
	private EditText edittext_email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		edittext_email = (EditText) findViewById(R.id.edittext_email);
		// With no network only a message is shown. The field stays usable, and submit checks the
		// network again.
		if(!Utils.isNetworkConnected(FindPasswordActivity.this)) {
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
	/**
	 * The first check that fails shows its message and stops. An empty field gets the fill-in
	 * prompt, not the format error.
	 */
	public void submit(View view) {
		if(!Utils.isNetworkConnected(FindPasswordActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
		else if(Utils.isEmpty(edittext_email.getText())){
			Utils.showMsg(getApplicationContext(), "请填写邮箱");
		}
		else if(!Utils.validateEmail(edittext_email.getText().toString())) {
			Utils.showMsg(getApplicationContext(), "邮箱格式不正确");
		}
		else {
			FindPasswordTask edittask = new FindPasswordTask(FindPasswordActivity.this);
			// The address is the only parameter. doInBackground reads it as params[0] and sends it
			// under the key "email".
			edittask.execute(edittext_email.getText().toString());
		}
	}
	class FindPasswordTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public FindPasswordTask(Context context) {
			// The dialog shows at construction on the UI thread, and onPostExecute dismisses it.
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.FIND_PASSWORD_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("email", params[0]));
			try{
	            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));  
	            HttpClient client = new DefaultHttpClient();   
	            HttpResponse httpResponse = client.execute(request);   
	            // Any reply other than 200 skips the body and falls to the fallback below.
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
	                String content = EntityUtils.toString(httpResponse.getEntity());
	                return content;
	            }
	    	}
	    	catch(Exception e){
	    		System.err.println(e.toString());
	    	}
	    	
	    	// org.json reads this fallback leniently as status 1 with errno 1234, so failures end
	    	// in the generic toast.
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
	    		   // Errno 306 means the address is not registered. Any other errno, including the
	    		   // fallback's 1234, shows the generic message and keeps the screen open.
	    		   if(json.getInt("errno") == 306) {
	    			   Utils.showMsg(getApplicationContext(), "邮箱未被注册");
	    		   } else {
	    			   Utils.showMsg(getApplicationContext(), "系统异常");
	    		   }
	    	   }
	    	   else if(json.getInt("status") == 0) {
	    		   Utils.showMsg(getApplicationContext(), "提交成功");
	    		   close();
	    	   } 
	       } catch(Exception e) {
	    	   e.printStackTrace();
	       }
			
	    }
	}
}

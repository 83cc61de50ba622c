/*
 * Lets the user choose a username and send it to the server. On open, it also sends a head picture
 * URL taken from the launching intent. onCreate fills the field from the "nickname" extra and
 * starts ChangeHeadPicTask. submit checks the network and the text, then runs ChangeUsernameTask
 * with the login id and the new name. Both tasks post a form in doInBackground and read a JSON
 * reply in onPostExecute on the UI thread, where status 0 means success and 1 means failure; a
 * successful rename closes the activity.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SetUsernameActivity extends BaseActivity {
	private EditText edittext_username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_username);
		
		edittext_username = (EditText)findViewById(R.id.edittext_username);
		// Without a network nothing below runs: no prefill and no head picture request. The field
		// is looked up above, so submit can read it once the network is back.
		if(!Utils.isNetworkConnected(SetUsernameActivity.this)){
			Utils.showMsg(getApplicationContext(),
					getResources().getString(R.string.no_network));
		}
		// 有网络连接
		else{
			// setFilters replaces any filters already on the field, and this only runs on the
			// network branch, so with no network at start the emoji filter is never installed.
			edittext_username.setFilters(new InputFilter[]{new EmojiFilter()});
			String nickname = getIntent().getStringExtra("nickname");
            String headimgurl = getIntent().getStringExtra("headimgurl");
            // A missing extra leaves the field empty for the user to type into.
            if(nickname != null){
                edittext_username.setText(nickname);
            }
			MyApp myApp = (MyApp) getApplicationContext();
            ChangeHeadPicTask task = new ChangeHeadPicTask();
            // Runs once per creation; params[0] is the login id and params[1] the head picture
            // URL, which is null when the intent carries no "headimgurl" extra.
            task.execute(myApp.getLoginId(), headimgurl);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(SetUsernameActivity.this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(SetUsernameActivity.this);
	}
	
	public void cancel(View v){
		finish();
	}
	
	public void close(){
		finish();
	}
	
	public void submit(View v){
		if(!Utils.isNetworkConnected(SetUsernameActivity.this)){
			Utils.showMsg(getApplicationContext(),
					getResources().getString(R.string.no_network));
		}
		// 有网络连接
		else{
			// The empty check runs first and gives its own message, so an empty field never
			// reaches validateUsername; the second message describes the rule, but the check
			// itself lives in Utils.validateUsername.
			if(Utils.isEmpty(edittext_username.getText())){
				Utils.showMsg(getApplicationContext(), "请填写用户名");
			}
			else if(!Utils.validateUsername(edittext_username.getText().toString())){
				Utils.showMsg(getApplicationContext(), "用户名只能由英文字母、数字和汉字组成，长度为4-16个字符");
			}
			else{
				MyApp myApp = (MyApp) getApplicationContext();
		        // The task's constructor shows the progress dialog right here on the UI thread,
		        // before execute starts any background work.
		        ChangeUsernameTask task = new ChangeUsernameTask(SetUsernameActivity.this);
		    	task.execute(myApp.getLoginId(), edittext_username.getText().toString());
			}
		}
	}
	
	// 提交新的用户名
	class ChangeUsernameTask extends AsyncTask<String, Integer, String>{
		/**
		 * Created and shown in the constructor and dismissed first thing in onPostExecute, so it
		 * covers the whole request.
		 */
		ProgressDialog pdialog;
		
		public ChangeUsernameTask(Context context){
			pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
	    	pdialog.setMessage("加载中");
	    	pdialog.show();
		}
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected String doInBackground(String... params){
			HttpPost httpRequest = new HttpPost(Constants.CHANGE_USERNAME_URL);
			// 表单参数
	        List<NameValuePair> param = new ArrayList<NameValuePair>();
	        param.add(new BasicNameValuePair("loginId", params[0]));
	        param.add(new BasicNameValuePair("userName", params[1]));
	        

	        try{
	            httpRequest.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
	            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	            // Any status code other than 200, and any exception while sending or reading,
	            // falls through to the fixed fallback below.
	            if(httpResponse.getStatusLine().getStatusCode() == 200){
	                String response = EntityUtils.toString(httpResponse.getEntity());
	                return response;
	            }
	        }catch (Exception e){
	            System.err.println(e.toString());
	        }
	        // Parses as status 1 with an errno that matches neither 500 nor 301, so onPostExecute
	        // shows the generic system error message.
	        return "{status:1, errno:1234}";
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
			
		}
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result){
			pdialog.dismiss();
			try{
	        	JSONObject jsonResult = new JSONObject(result);
	        	// A status other than 0 or 1 shows nothing. A reply without "status" or "errno"
	        	// throws JSONException, which the catch below only logs. The dialog is already
	        	// dismissed in both cases.
	        	if(jsonResult.getInt("status") == 1){
	                // 验证用户登录状态
	                if(jsonResult.getInt("errno") == 500){
	                	Utils.showMsg(getApplicationContext(), "用户未登录");
	                }
	                // 用户名已被注册
	                else if(jsonResult.getInt("errno") == 301){
	                    Utils.showMsg(getApplicationContext(), "用户名已被注册");
	                }
	                // 系统异常
	                else{
	                    Utils.showMsg(getApplicationContext(), "系统异常");
	                }
	        	}
	        	// 修改用户名成功
	        	else if(jsonResult.getInt("status") == 0){
                    Utils.showMsg(getApplicationContext(), "修改成功");
                    // Finishes only after the success message, so a failed rename keeps the screen
                    // open for another try.
                    close();
	        	}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 修改头像
	class ChangeHeadPicTask extends AsyncTask<String, Integer, String>{
		public ChangeHeadPicTask(){}

		@Override
		protected void onPreExecute(){

		}

		@Override
		protected String doInBackground(String... params){
			HttpPost httpRequest = new HttpPost(Constants.CHANGE_HEADPIC_URL);
			// 表单参数
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("loginId", params[0]));
			param.add(new BasicNameValuePair("headPic", params[1]));

			try{
				httpRequest.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					String response = EntityUtils.toString(httpResponse.getEntity());
					return response;
				}
			}catch (Exception e){
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onProgressUpdate(Integer... values){

		}

		@Override
		protected void onCancelled(){
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result){
			try{
				JSONObject jsonResult = new JSONObject(result);
				// Only failure is reported; status 0 is accepted silently, and the username screen
				// is left as it is either way.
				if(jsonResult.getInt("status") == 1){
					Utils.showMsg(getApplicationContext(), "系统异常");
				}
				else if(jsonResult.getInt("status") == 0){
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

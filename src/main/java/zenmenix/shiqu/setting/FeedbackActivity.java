/*
 * Sends free-text feedback for the signed-in user. onCreate may replace the heading with a "title"
 * intent extra and puts EmojiFilter on the input. submit checks network, non-empty text and a
 * limit of 300, then FeedbackTask posts the login id and text as a UTF-8 form on a background
 * thread. The JSON reply becomes a toast, and success finishes the activity.
 */
package zenmenix.shiqu.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	private TextView activity_title;
    private EditText edittext_feedback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		activity_title = (TextView) findViewById(R.id.activity_title);
		// The heading keeps its layout text unless the starting intent carries a non-null "title"
		// extra.
		String title = getIntent().getStringExtra("title");
		if(title != null) {
			activity_title.setText(title);
		}
		edittext_feedback = (EditText) findViewById(R.id.edittext_feedback);
		// setFilters replaces every filter on the field, so EmojiFilter is the only one left,
		// including any set in the layout.
		edittext_feedback.setFilters(new InputFilter[]{new EmojiFilter()});
		if(!Utils.isNetworkConnected(FeedbackActivity.this)) {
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
		if(!Utils.isNetworkConnected(FeedbackActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
		else if(Utils.isEmpty(edittext_feedback.getText())){
			Utils.showMsg(getApplicationContext(), "内容不能为空");
		}
		else if(edittext_feedback.getText().toString().length() > 300) {
			Utils.showMsg(getApplicationContext(), "长度不超过300字");
		}
		else {
			MyApp appState = ((MyApp)getApplicationContext());
			FeedbackTask edittask = new FeedbackTask(FeedbackActivity.this);
			// loginId comes first and the text second. FeedbackTask sends the text under the form
			// key "title".
			edittask.execute(appState.getLoginId(), edittext_feedback.getText().toString());
		}
	}
	class FeedbackTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public FeedbackTask(Context context) {
			// The progress dialog appears as soon as the task is built, before execute runs.
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("提交中...");
			pdialog.show();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CHANGE_FEEDBACK_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("loginId", params[0]));
			nameValuePairs.add(new BasicNameValuePair("title", params[1]));
			try{  
	            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));  
	            HttpClient client = new DefaultHttpClient();   
	            HttpResponse httpResponse = client.execute(request);   
	            // Only HTTP 200 returns the body. Other codes and exceptions lead to the fallback
	            // reply.
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
	                String content = EntityUtils.toString(httpResponse.getEntity());
	                return content;
	            }
	    	}
	    	catch(Exception e){
	    		System.err.println(e.toString());
	    	}
	    	
	    	// Parsed leniently by org.json, this reply has errno 1234, which onPostExecute shows
	    	// as the generic system error.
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
	    	   // For status 1, only errno 500 (not logged in) has its own message. Every other
	    	   // errno gets the generic one.
	    	   if(json.getInt("status") == 1) {
	    		   if(json.getInt("errno") == 500) {
	    			   Utils.showMsg(getApplicationContext(), "用户未登录");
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

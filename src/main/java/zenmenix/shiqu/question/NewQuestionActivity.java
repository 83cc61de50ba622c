/*
 * Lets the user ask a new question, gated on a reputation value fetched from the profile endpoint.
 * When the network is up, onCreate runs GetReputationTask, which posts the login id and writes the
 * returned reputation into textview_reputation. submit reads that text view back as an integer and
 * refuses to post below 5. Otherwise it runs NewQuestionTask, which on success opens
 * QuestionDetailActivity for the new question's id and finishes this screen. Both tasks show a
 * progress dialog while running and map the JSON status and errno to toasts.
 */
package zenmenix.shiqu.question;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.WebviewActivity;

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

public class NewQuestionActivity extends BaseActivity {
	
	private EditText edittext_new_question;
	/**
	 * Shows the reputation and also holds the value that submit parses for its reputation check.
	 */
	private TextView textview_reputation;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_question);
        edittext_new_question = (EditText) findViewById(R.id.edittext_new_question);
        textview_reputation = (TextView) findViewById(R.id.textview_reputation);
        // Without a network the method returns before the reputation request, so the text view
        // keeps whatever text the layout gave it.
        if(Utils.isNetworkConnected(this) == false){
        	Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        	return;
        }
		
		MyApp appState = (MyApp) getApplicationContext();
		GetReputationTask getreputationtask = new GetReputationTask(this);
		getreputationtask.execute(new String[]{
				appState.getLoginId()
		});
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
    
    public void cancel(View v) {
        finish();
    }
    
    public void close() {
        finish();
    }
    
    /**
     * Checks stop at the first failure: network, empty text, length over 30, then reputation below
     * 5. A 31-character title is rejected before reputation is read. A valid title with reputation
     * 4 is refused, while with 5 the task starts.
     */
    public void submit(View v) {
    	if(!Utils.isNetworkConnected(this)){
    		Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
    	} else if(Utils.isEmpty(edittext_new_question.getText())){
    		Utils.showMsg(getApplicationContext(), "内容不能为空");
    	} else if(edittext_new_question.getText().toString().length() > 30){
    		Utils.showMsg(getApplicationContext(), "长度不超过30字");
    	} else if(Integer.parseInt(textview_reputation.getText().toString())<5){
    		Utils.showMsg(getApplicationContext(), "提问所需声望不足");
    	} else {
    		MyApp appState = (MyApp) getApplicationContext();
    		NewQuestionTask newquestiontask = new NewQuestionTask(this);
    		// Index 0 is sent as loginId and index 1 as title.
    		newquestiontask.execute(new String[]{
    				appState.getLoginId(),
    				edittext_new_question.getText().toString()
    		});
    	}
    }
    
    /**
     * Opens the in-app web view on the guide URL, passing the page title through the "title"
     * extra.
     */
    public void guide(View v) {
    	Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", "识趣问答指南");
		intent.putExtra("url", Constants.GUIDE_URL);
		startActivity(intent);
    }    
    
    /**
     * Inner class, so onPostExecute can start the detail activity and call close() on the
     * enclosing activity.
     */
    class NewQuestionTask extends AsyncTask<String, Integer, String> {
    	ProgressDialog pdialog;
    	    	
        public NewQuestionTask(Context context) {
    		// Shown on the UI thread in the constructor, before execute runs the request, and
    		// dismissed in onPostExecute.
    		pdialog = new ProgressDialog(context, 0);
    		pdialog.setMessage("加载中");
    		pdialog.show();
    	}
    	
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
        	HttpPost request = new HttpPost(Constants.NEW_QUESTION_URL);
        	List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        	httpParams.add(new BasicNameValuePair("loginId", params[0]));
        	httpParams.add(new BasicNameValuePair("title", params[1]));
			try{
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);

				// Non-200 responses and exceptions both fall through to the fallback JSON. It
				// reads as status 1 with an errno matching neither 500 nor 316, so the user sees
				// the system-error message.
				if(response.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(response.getEntity());
				}
			}catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
        	pdialog.dismiss();
        	
        	try {
				JSONObject json = new JSONObject(result);
				if( json.getInt("status") == 1 ){
					if( json.getInt("errno") == 500){
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else if( json.getInt("errno") == 316 ){
						Utils.showMsg(getApplicationContext(), "提问所需声望不足");
					} else {
		        		Utils.showMsg(getApplicationContext(), "系统异常");							
					}
				} else if( json.getInt("status") == 0 ) {
					// A success reply must carry result.question.id. If any part is missing, the
					// JSON getters throw and the catch below swallows it, with no toast and no
					// navigation.
					JSONObject question = json.getJSONObject("result").getJSONObject("question");
					
	        		Utils.showMsg(getApplicationContext(), "提问成功，已自动关注");
	        		// The detail screen is started before close() finishes this one, so the user
	        		// lands on the new question.
	        		Intent intent = new Intent(getApplicationContext(),QuestionDetailActivity.class);
	        		intent.putExtra("id", question.getString("id"));
	        		startActivity(intent);
					
					close();
				}
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }    

    /**
     * Fetches the profile for the login id; only the user's reputation is used from the reply.
     */
    class GetReputationTask extends AsyncTask<String, Integer, String> {
    	ProgressDialog pdialog;
    	    	
        public GetReputationTask(Context context) {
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
        	List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        	httpParams.add(new BasicNameValuePair("loginId", params[0]));
			try{
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);

				if(response.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(response.getEntity());
				}
			}catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
        	// Dismissed before parsing, so the dialog closes even when the reply is not valid
        	// JSON.
        	pdialog.dismiss();
        	try {
				JSONObject json = new JSONObject(result);
				if( json.getInt("status") == 1 ){
					if( json.getInt("errno") == 500){
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
		        		Utils.showMsg(getApplicationContext(), "系统异常");							
					}
				} else if( json.getInt("status") == 0 ) {
					JSONObject user = json.getJSONObject("result").getJSONObject("user");
					
					// The reputation string goes into the text view unchanged; submit later parses
					// this text with Integer.parseInt.
					textview_reputation.setText(user.getString("reputation"));
				}
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }    
    
}

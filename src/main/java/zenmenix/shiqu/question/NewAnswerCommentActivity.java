/*
 * Lets the user write a comment on an answer, or a reply to an existing comment, and posts it to
 * the server. onCreate reads the answer id and an optional comment id from the intent and adds an
 * emoji filter to the text box. submit validates the text and runs NewAnswerCommentTask. The task
 * shows a progress dialog and posts the form off the UI thread. Back on the UI thread, it turns
 * the JSON reply into a toast and finishes the activity on success. Analytics sessions follow the
 * activity's pause and resume.
 */
package zenmenix.shiqu.question;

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

public class NewAnswerCommentActivity extends BaseActivity {
    
	private String answer_id;
	/**
	 * Comment being replied to, taken from the "cid" extra. It is null when the extra is absent,
	 * and then no replyId field is sent.
	 */
	private String comment_id;
	private EditText edittext_new_comment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_comment);
        
        answer_id = getIntent().getStringExtra("aid");
        comment_id = getIntent().getStringExtra("cid");
                
        edittext_new_comment = (EditText) findViewById(R.id.edittext_new_comment);
        //禁止EditText输入Emoji表情
        edittext_new_comment.setFilters(new InputFilter[]{new EmojiFilter()});
        // The screen is set up in full without a network too, so it can be used once the
        // network is back.
        if(Utils.isNetworkConnected(this) == false){
        	Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        }
	}
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume, so the analytics session for this screen
        // ends whenever it leaves the foreground.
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
    
    /**
     * Called from the task's onPostExecute after a successful post; cancel is the click-handler
     * form used by the layout's button.
     */
    public void close() {
        finish();
    }
    
    /**
     * Checks run in order and stop at the first failure: network, empty text, then length. Only
     * when all pass is the task started. Length is the Java string length, so 300 characters pass
     * and 301 show the limit message.
     */
    public void submit(View v) {
    	if(!Utils.isNetworkConnected(this)){
    		Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
    	} else if(Utils.isEmpty(edittext_new_comment.getText())){
    		Utils.showMsg(getApplicationContext(), "内容不能为空");
    	} else if(edittext_new_comment.getText().toString().length() > 300){
    		Utils.showMsg(getApplicationContext(), "长度不超过300字");
    	} else {
			MyApp appState = (MyApp) getApplicationContext();
    		NewAnswerCommentTask newanswercommenttask = new NewAnswerCommentTask(this);
    		// Array order matters: doInBackground reads index 0 as loginId, 1 as aid, 2 as the
    		// optional replyId and 3 as content.
    		newanswercommenttask.execute( new String[]{appState.getLoginId(), answer_id, comment_id, edittext_new_comment.getText().toString() });
    		// The flag on the application object is set as soon as the task is started, before the
    		// server has answered.
    		appState.setAddAnswerComment(true);
    	}
    }
    
    /**
     * Inner class, so onPostExecute can reach close() and getApplicationContext() on the enclosing
     * activity.
     */
    class NewAnswerCommentTask extends AsyncTask<String, Integer, String> {
    	ProgressDialog pdialog;
    	    	
        public NewAnswerCommentTask(Context context) {
    		// Shown from the constructor, which submit calls on the UI thread, so the dialog is up
    		// before execute starts the background work. onPostExecute dismisses it.
    		pdialog = new ProgressDialog(context, 0);
    		pdialog.setMessage("加载中");
    		pdialog.show();
    	}
    	
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
        	HttpPost request = new HttpPost(Constants.NEW_ANSWER_COMMENT_URL);
        	List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        	httpParams.add(new BasicNameValuePair("loginId", params[0]));
        	httpParams.add(new BasicNameValuePair("aid", params[1]));
            // A null comment id means a top-level comment; only replies carry replyId.
            if( params[2] != null ) {
            	httpParams.add(new BasicNameValuePair("replyId", params[2]));            	
            }
        	httpParams.add(new BasicNameValuePair("content", params[3]));
        	
			try{
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Only a 200 response returns its body; any other status, and any exception, fall
				// through to the fallback below.
				if(response.getStatusLine().getStatusCode() == 200){
					return EntityUtils.toString(response.getEntity());
				}
			}catch (Exception e) {
				System.err.println(e.toString());
			}
			// org.json parses this fallback despite the unquoted keys. Status 1 with an errno
			// other than 500 makes onPostExecute show the system-error message.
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
				// Status 1 is a failure, split on errno 500 (not logged in) versus everything
				// else. Status 0 is success. Any other status shows nothing and leaves the screen
				// open.
				if( json.getInt("status") == 1 ){
					if( json.getInt("errno") == 500){
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
		        		Utils.showMsg(getApplicationContext(), "系统异常");							
					}
				} else if( json.getInt("status") == 0 ) {
	        		Utils.showMsg(getApplicationContext(), "提交评论成功");
	        		close();
				}
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    
}

/*
 * Screen for writing an answer to a question, whose id arrives in the launching intent along with
 * optional prefilled text. The submit and cancel buttons call submit and cancel, which both go
 * through submitAnswer with a draft flag of "0" (final answer) or "1" (draft). submitAnswer starts
 * NewAnswerTask, which posts the form on a background thread and returns the response body. The
 * task's result shows a message and, on a status of 0, closes the screen.
 */
package zenmenix.shiqu.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;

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

public class NewAnswerActivity extends Activity {

	/**
	 * Question id from the "qid" extra; it is sent as the "qid" form field with every post.
	 */
	private String question_id;
	/**
	 * Prefilled text from the "content" extra; it stays null when that extra is absent.
	 */
	private String content;
	private EditText edittext_new_answer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_answer);
		
        Intent intent = getIntent();
        question_id = intent.getStringExtra("qid");
        if(intent.getStringExtra("content") != null){
        	content = intent.getStringExtra("content");
        }
        edittext_new_answer = (EditText) this.findViewById(R.id.edittext_new_answer);
        // The layout is ChangeAnswerActivity's: this screen shows its plain box, not the rich editor
        edittext_new_answer.setVisibility(View.VISIBLE);
        findViewById(R.id.editor).setVisibility(View.GONE);
        findViewById(R.id.layout_local_editor_menu).setVisibility(View.GONE);
        // Every change to the box passes through EmojiFilter before it is shown or submitted.
        edittext_new_answer.setFilters(new InputFilter[] { new EmojiFilter() });
    	edittext_new_answer.setText(content);
        // With no network the screen is still set up in full, so it can be used once the
        // network is back.
        if(!Utils.isNetworkConnected(NewAnswerActivity.this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        }
	}
	
	/**
	 * Runs the post with the login id, question id, text and draft flag, in the order
	 * doInBackground reads them as params[0] to params[3]. The MyApp flag matching the draft value
	 * is set as soon as the task starts, before the server replies.
	 */
	public void submitAnswer(String content, String draft){
    	MyApp appState = ((MyApp)getApplicationContext());
    	NewAnswerTask newanswertask = new NewAnswerTask(NewAnswerActivity.this); 
    	newanswertask.execute(appState.getLoginId(), question_id, content, draft);
    	if(draft.equals("0")){
    		appState.setAddAnswer(true);
    	}
    	else{
    		appState.setAddDraft(true);
    	}
	}

    @Override
    public void onPause(){
      super.onPause();
      MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
      super.onResume();          
      MobclickAgent.onResume(this);
    }
    
	/**
	 * An empty box closes the screen at once. Otherwise a list dialog offers "save as draft"
	 * (index 0) or "don't save" (index 1), plus a cancel button that only dismisses it, so editing
	 * goes on.
	 */
	public void cancel(View view){
		if(Utils.isEmpty(edittext_new_answer.getText())){
			finish();
		}
		else{
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			String[] strs=new String[]{"保存为草稿","不保存"};
			ListAdapter adapter = new ArrayAdapter<String>(ctw, android.R.layout.simple_list_item_1, strs); 
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle("请选择");
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                    case 0:
                    	// Saving a draft skips the network and length checks that submit applies.
                    	submitAnswer(edittext_new_answer.getText().toString(), "1");
                        break;
                    case 1:
                    	close();
                        break;
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();  
				}
			});
            builder.create().show();
		}
	}
	
	public void close(){
		finish();
	}
	
	/**
	 * Checks run in order: network, then non-empty, then length, and the first one that fails
	 * shows its message and stops.
	 */
	public void submit(View view){
		if(!Utils.isNetworkConnected(NewAnswerActivity.this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        	return;
        }
		
		if(Utils.isEmpty(edittext_new_answer.getText())){
			Utils.showMsg(getApplicationContext(), "内容不能为空");
			return;
		}
		
		// The length is counted in chars and both bounds are inclusive: 99 chars is refused, while
		// 100 and 6000 are sent.
		if(edittext_new_answer.getText().toString().length() >= 100 && edittext_new_answer.getText().toString().length() <= 6000){ 
			submitAnswer(edittext_new_answer.getText().toString(), "0");
    	}
		else{
			Utils.showMsg(getApplicationContext(), "长度不少于100字，不超过6000字");
		}
	}
	
	/**
	 * One task per submission: the constructor shows the progress dialog, doInBackground posts and
	 * returns the body or a fallback, and onPostExecute parses it on the UI thread.
	 */
	class NewAnswerTask extends AsyncTask<String, Integer, String>{

		ProgressDialog pdialog;
		String draft;
		
		/**
		 * The dialog is shown here, before execute is called, so it is already up while the
		 * request runs.
		 */
		public NewAnswerTask(Context context){ 
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.NEW_ANSWER_URL);
			List<NameValuePair> httpparams=new ArrayList<NameValuePair>();
			httpparams.add(new BasicNameValuePair("loginId", params[0]));
		    httpparams.add(new BasicNameValuePair("qid", params[1]));
		    httpparams.add(new BasicNameValuePair("content", params[2]));
		    httpparams.add(new BasicNameValuePair("draft", params[3]));
		    // Kept so onPostExecute, which gets only the response string, can tell a saved draft
		    // from a submitted answer.
		    draft = params[3];
		    
		    try {
				request.setEntity(new UrlEncodedFormEntity(httpparams, "UTF-8"));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse httpresponse = client.execute(request);
				// A status code other than 200 is treated like an exception: the body is dropped
				// and the fallback below is returned.
				if(httpresponse.getStatusLine().getStatusCode()==200){
					String respstr = EntityUtils.toString(httpresponse.getEntity()); 
					return respstr;
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}

			// fallback result handled as a generic system error
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String respstr) {
			// Dismissed before parsing, so the dialog closes even when the JSON is malformed.
			pdialog.dismiss();
			
			try {
				JSONObject jsonObject = new JSONObject(respstr);
				int status = jsonObject.getInt("status");
				// A status of 1 with errno 500 means the user is not logged in, and any other
				// errno gets the generic message. A status other than 0 or 1 shows nothing and
				// leaves the screen open.
				if (status == 1) {
					int errno = jsonObject.getInt("errno");
					if(errno== 500){
						Utils.showMsg(getApplicationContext(), "用户未登录");
					}
					else{
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				}else if(status == 0){
					if(draft.equals("0")){
						Utils.showMsg(getApplicationContext(), "提交答案成功");
					}
					else{
						Utils.showMsg(getApplicationContext(), "保存草稿成功");
					}
					// The screen closes only on success, so after an error the text is still there
					// to retry.
					close();
				}
			} catch (Exception e) { 
				e.printStackTrace();
			} 
		}
	}
	
}

/*
 * Shows the comments on one question in two lists, an elite section and a latest section, and lets
 * the user copy, reply to or delete a comment. onCreate reads the question id from the intent and
 * binds each ListView to a CustomCommentListAdapter built over twelve parallel lists per section.
 * It then starts one task that fetches the comments and one that fetches the question title.
 * GetQuestionCommentTask clears and refills those lists on the UI thread, notifies the adapters
 * and resizes the list views, while the click handlers and the delete path index the same lists by
 * row position. onResume refetches the comments when MyApp flags say a comment was added or
 * removed, and the cached user id decides which rows offer delete.
 */
package zenmenix.shiqu.question;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomCommentListAdapter;
import zenmenix.shiqu.home.BounceScrollView;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionCommentActivity extends BaseActivity {

	/**
	 * Elite and latest list views; every refill or row removal is followed by notifying the
	 * matching adapter and calling Utils.setListViewHeightBasedOnChildren on the matching view.
	 */
	private ListView question_elite_comment_list_view;
	private ListView question_latest_comment_list_view;
	private TextView textview_no_comment;
	private TextView textview_elite_comment;
	private TextView textview_latest_comment;
	private LinearLayout layout_question_title;
	private TextView textview_question_title;
	/**
	 * Question id from the "id" intent extra; sent as qid to the comment fetch and as id to the
	 * detail fetch, and passed on to the reply, new-comment and detail screens.
	 */
	private String question_id;
    /**
     * Logged-in user id, compared with each comment's author id to decide whether the delete item
     * is offered; refreshed from MyApp in onResume when any of its flags is set.
     */
    private String userId;
    /**
     * Login id sent with comment fetches and deletes, and handed to both adapters when they are
     * built in onCreate.
     */
    private String loginId;
    private CustomCommentListAdapter eliteCommentAdapter;
    private CustomCommentListAdapter latestCommentAdapter;
    /**
     * Twelve parallel lists per section: index i in every elite list describes the same comment,
     * and likewise for the latest lists. Each refill adds one entry to all twelve per comment and
     * each delete removes the same index from all twelve, so they stay the same length. The
     * adapters are given these same list objects, so the code mutates them in place and then
     * notifies the adapter.
     */
    private List<Integer> elite_commentIdList = new ArrayList<Integer>();
    private List<String> elite_contentList = new ArrayList<String>();
    private List<String> elite_userIdList = new ArrayList<String>();
    private List<String> elite_headpicList = new ArrayList<String>();
    private List<String> elite_userNameList = new ArrayList<String>();
    private List<Integer> elite_userLevelList = new ArrayList<Integer>();
    private List<String> elite_timeList = new ArrayList<String>();
    private List<Integer> elite_isVoteList = new ArrayList<Integer>();
    private List<String> elite_voteList = new ArrayList<String>();
    /**
     * The three reply lists hold null for a comment without a replyComment, which keeps them as
     * long as the other lists.
     */
    private List<String> elite_commentReplyUserNameList = new ArrayList<String>();
    private List<Integer> elite_commentReplyUserLevelList = new ArrayList<Integer>();
    private List<String> elite_commentReplyContentList = new ArrayList<String>();
    /**
     * Same layout as the elite lists, filled from the commentList array of the response instead of
     * the elite array.
     */
    private List<Integer> latest_commentIdList = new ArrayList<Integer>();
    private List<String> latest_contentList = new ArrayList<String>();
    private List<String> latest_userIdList = new ArrayList<String>();
    private List<String> latest_headpicList = new ArrayList<String>();
    private List<String> latest_userNameList = new ArrayList<String>();
    private List<Integer> latest_userLevelList = new ArrayList<Integer>();
    private List<String> latest_timeList = new ArrayList<String>();
    private List<Integer> latest_isVoteList = new ArrayList<Integer>();
    private List<String> latest_voteList = new ArrayList<String>();
    private List<String> latest_commentReplyUserNameList = new ArrayList<String>();
    private List<Integer> latest_commentReplyUserLevelList = new ArrayList<Integer>();
    private List<String> latest_commentReplyContentList = new ArrayList<String>();
	/**
	 * Made visible in onCreate only when the network check passes.
	 */
	private BounceScrollView bouncescrollview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_comment);
		
		// With no network, only the message is shown: no views are looked up, no adapters,
		// listeners or tasks are created, and question_id stays null.
		if (!Utils.isNetworkConnected(this)) {
	    	Utils.showMsg(getApplicationContext(), this.getResources().getString(R.string.no_network));
		}
		else {
			bouncescrollview = (BounceScrollView) findViewById(R.id.bouncescrollview);
			bouncescrollview.setVisibility(View.VISIBLE);
			
			textview_no_comment = (TextView) findViewById(R.id.textview_no_comment);
			textview_elite_comment = (TextView) findViewById(R.id.textview_elite_comment);
			textview_latest_comment = (TextView) findViewById(R.id.textview_latest_comment);
			layout_question_title = (LinearLayout) findViewById(R.id.layout_question_title);
			textview_question_title = (TextView) findViewById(R.id.textview_question_title);
			question_elite_comment_list_view = (ListView) findViewById(R.id.question_elite_comment_list_view);
			question_latest_comment_list_view = (ListView) findViewById(R.id.question_latest_comment_list_view);
			
			Intent intent = getIntent();
			question_id = intent.getStringExtra("id");
			
			// The cast relies on the application object being a MyApp.
			MyApp appState = (MyApp)getApplicationContext();
			this.userId = appState.getLoginUserId();
			this.loginId = appState.getLoginId();
			
			// Both adapters get loginId as it is at this moment and the lists by reference; the
			// lists stay empty until the comment task finishes.
			this.eliteCommentAdapter = new CustomCommentListAdapter(
					this.getApplicationContext(), QuestionCommentActivity.this, "question", this.loginId, this.elite_commentIdList, 
					this.elite_contentList, this.elite_userIdList, this.elite_headpicList, this.elite_userNameList, 
					this.elite_userLevelList, this.elite_timeList, this.elite_isVoteList, this.elite_voteList, 
					this.elite_commentReplyUserNameList, this.elite_commentReplyUserLevelList, 
					this.elite_commentReplyContentList);
			question_elite_comment_list_view.setAdapter(this.eliteCommentAdapter);
			
			this.latestCommentAdapter = new CustomCommentListAdapter(
					this.getApplicationContext(), QuestionCommentActivity.this, "question", this.loginId, this.latest_commentIdList, 
					this.latest_contentList, this.latest_userIdList, this.latest_headpicList, this.latest_userNameList, 
					this.latest_userLevelList, this.latest_timeList, this.latest_isVoteList, this.latest_voteList, 
					this.latest_commentReplyUserNameList, this.latest_commentReplyUserLevelList,
					this.latest_commentReplyContentList);
			question_latest_comment_list_view.setAdapter(this.latestCommentAdapter);
			
			// Each task shows its own progress dialog as soon as it is constructed, before execute
			// is called. The comment task gets the question id and the login id, the detail task
			// only the question id.
			GetQuestionCommentTask getquestioncommenttask = new GetQuestionCommentTask(QuestionCommentActivity.this);
			getquestioncommenttask.execute(question_id, appState.getLoginId());
			
			GetQuestionDetailTask getquestiondetailtask = new GetQuestionDetailTask(QuestionCommentActivity.this);
			getquestiondetailtask.execute(question_id);
			
			// When opened from the question detail screen the title bar is hidden, though the
			// detail task above still runs and sets its text.
			String source = intent.getStringExtra("source");
			if (source!=null && !source.isEmpty() && source.equals("question_detail")) {
				layout_question_title.setVisibility(View.GONE);
			}

			// Tapping a row opens the copy/reply/delete dialog with that row's content, author id,
			// comment id, the section name and the position; the delete step later uses the
			// section name and position to remove the row.
			question_elite_comment_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list position indexes straight into the parallel lists. This holds
					// because the adapter is built on those same lists.
					show_copy_reply_dialog(elite_contentList.get(position), elite_userIdList.get(position), 
							elite_commentIdList.get(position), "elite", position);
                }
			});
			
			// Same as the elite handler, tagged "latest" so that a delete removes from the latest
			// lists.
			question_latest_comment_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					show_copy_reply_dialog(latest_contentList.get(position), latest_userIdList.get(position), 
							latest_commentIdList.get(position), "latest", position);
                }
			});
		}
	}
	
	/**
	 * Builds a single-choice dialog for one comment. The items are copy and reply, plus delete
	 * only when the logged-in user id equals comment_user_id, so a null userId never gets delete.
	 * The which index in the listener maps to the items in array order, so adding or reordering
	 * items means changing the switch cases too.
	 */
	public void show_copy_reply_dialog(final String content, final String comment_user_id, 
			final Integer comment_id, final String type, final int idx) {
	    // The Theme_Light wrapper styles both the item adapter and the dialog built from it.
	    ContextThemeWrapper context = new ContextThemeWrapper(
	    		QuestionCommentActivity.this, android.R.style.Theme_Light);
	    String[] items;
	    if (this.userId!=null && this.userId.equals(comment_user_id)) {
	    	items = new String[]{"拷贝", "回复", "删除"};
	    }
	    else {
	    	items = new String[]{"拷贝", "回复"};
	    }
	    ListAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("请选择");
	    // -1 means no item starts checked; a tap acts at once and dismisses the dialog, with no
	    // confirm button in between.
	    builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
	    		MyApp appState = (MyApp)getApplicationContext();
		    	switch (which) {	    			
		    		case 0:
						// The deprecated android.content.ClipboardManager setText puts the comment
						// content on the clipboard as plain text.
						ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
						clipboard.setText(content);
		    			break;
		    		case 1: 
		            	// Reply needs a login; without one the login screen opens with source
		            	// question_comment.
		            	if (!appState.isLogin()) {
		            		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		            		intent.putExtra("source", "question_comment");
		            		startActivity(intent);
		            	}
		            	else {
		    	    		// Reply opens the new-comment screen with the question id and this
		    	    		// comment's id as cid; the top-level comment button passes only qid.
		    	    		Intent intent = new Intent(getApplicationContext(), NewQuestionCommentActivity.class);
		    	    		intent.putExtra("qid", question_id);
		    	    		intent.putExtra("cid", String.valueOf(comment_id));
		    	    		startActivity(intent);
		            	}
		    			break;
		    		case 2:
		    		{
		    			// The delete request goes out in the background with loginId and the
		    			// comment id, and the row is removed from the lists straight away; the
		    			// task only shows a toast with the result. Setting the MyApp flag makes
		    			// onResume refetch the comments the next time this activity resumes.
		    			DeleteQuestionCommentTask deletequestioncommenttask = new DeleteQuestionCommentTask();
		    			deletequestioncommenttask.execute(loginId,String.valueOf(comment_id));
		    			appState.setRemoveQuestionComment(true);

		    			// idx is the row position from the click; removing that index from all
		    			// twelve lists keeps them aligned. Example: with three elite comments,
		    			// deleting position 1 shifts the old index 2 to index 1 in every list, and
		    			// the adapter then shows two rows.
		    			if (type.equalsIgnoreCase("elite")) {
				    		elite_commentIdList.remove(idx);
				    		elite_contentList.remove(idx);
				    		elite_userIdList.remove(idx);
				    		elite_headpicList.remove(idx);
				    		elite_userNameList.remove(idx);
				    		elite_userLevelList.remove(idx);
				    		elite_timeList.remove(idx);
				    		elite_isVoteList.remove(idx);
				    		elite_voteList.remove(idx);
				    		elite_commentReplyUserNameList.remove(idx);
				    		elite_commentReplyUserLevelList.remove(idx);
				    		elite_commentReplyContentList.remove(idx);
				    		eliteCommentAdapter.notifyDataSetChanged();
				    		Utils.setListViewHeightBasedOnChildren(question_elite_comment_list_view);
		    			}
		    			else {
				    		latest_commentIdList.remove(idx);
				    		latest_contentList.remove(idx);
				    		latest_userIdList.remove(idx);
				    		latest_headpicList.remove(idx);
				    		latest_userNameList.remove(idx);
				    		latest_userLevelList.remove(idx);
				    		latest_timeList.remove(idx);
				    		latest_isVoteList.remove(idx);
				    		latest_voteList.remove(idx);
				    		latest_commentReplyUserNameList.remove(idx);
				    		latest_commentReplyUserLevelList.remove(idx);
				    		latest_commentReplyContentList.remove(idx);
				    		latestCommentAdapter.notifyDataSetChanged();	
				    		Utils.setListViewHeightBasedOnChildren(question_latest_comment_list_view);
		    			}
		    			break;
		    		}
		    	}
	    	} 
	    });
	    // Cancel only closes the dialog, with no other effect.
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	             dialog.dismiss();
	         }
	     });
	    AlertDialog alert = builder.create();
	    alert.show();   
	}

    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to MobclickAgent, matching the onResume call below.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
		// Any of the three MyApp flags reloads userId and loginId from the app state, so after a
		// login elsewhere the delete item appears on the user's own comments. onResume also runs
		// right after onCreate, so a flag already set at that point starts a second fetch on top
		// of the one onCreate started.
		MyApp appState = (MyApp)getApplicationContext();

		if (appState.isJustLogin()) {
			this.userId = appState.getLoginUserId();
			this.loginId = appState.getLoginId();
		}
		// An added or removed comment triggers a full refetch, which opens another progress
		// dialog; if both flags are set, two fetches run.
		if (appState.isAddQuestionComment()) {
			this.userId = appState.getLoginUserId();
			this.loginId = appState.getLoginId();
			GetQuestionCommentTask getquestioncommenttask = new GetQuestionCommentTask(QuestionCommentActivity.this);
			getquestioncommenttask.execute(question_id, appState.getLoginId());
		}

		if (appState.isRemoveQuestionComment()) {
			this.userId = appState.getLoginUserId();
			this.loginId = appState.getLoginId();
			GetQuestionCommentTask getquestioncommenttask = new GetQuestionCommentTask(QuestionCommentActivity.this);
			getquestioncommenttask.execute(question_id, appState.getLoginId());
		}
    }
	
	/**
	 * Takes a View so it can serve as a click handler; it only finishes this activity.
	 */
	public void cancel(View view) {
		finish();
	}

	/**
	 * Starts a new top-level comment: without a login it goes to LoginActivity with source
	 * question_comment, otherwise it opens NewQuestionCommentActivity with only qid, unlike the
	 * reply path, which also sends cid.
	 */
	public void comment(View view) {
    	MyApp appState = (MyApp)getApplicationContext();
    	if (!appState.isLogin()) {
    		Intent intent = new Intent(QuestionCommentActivity.this, LoginActivity.class);
    		intent.putExtra("source", "question_comment");
    		startActivity(intent);
    	}
    	else {
    		Intent intent = new Intent(QuestionCommentActivity.this, NewQuestionCommentActivity.class);
    		intent.putExtra("qid", question_id);
    		startActivity(intent);
    	}
	}
	
	/**
	 * Opens the question detail screen for the same question id.
	 */
	public void questionDetail(View view) {
		Intent intent = new Intent(QuestionCommentActivity.this, QuestionDetailActivity.class);
		intent.putExtra("id", question_id);
		startActivity(intent);
	}
	
	/**
	 * Fetches both comment sections for a question; params[0] is the question id and params[1] the
	 * login id. The progress dialog is shown when the task is constructed and dismissed only in
	 * onPostExecute, so each instance must be executed once constructed.
	 */
	class GetQuestionCommentTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog    pdialog;
		String loginId;

		public GetQuestionCommentTask(Context context) {
	        super();
	        pdialog = new ProgressDialog(context, 0);
	        pdialog.setMessage("加载中");
	        pdialog.show();
		}

		@Override
        protected String doInBackground(String... params) {
            // Posts qid and loginId as a UTF-8 form and returns the body only for HTTP 200. Any
            // other status, or any exception, falls through to a fixed JSON string whose status is
            // 1, so onPostExecute shows the error toast and leaves the lists alone.
            HttpPost request = new HttpPost(Constants.QUESTION_COMMENT_URL);
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            valuePairs.add(new BasicNameValuePair("qid", params[0]));
            valuePairs.add(new BasicNameValuePair("loginId", params[1]));
            this.loginId = params[1];
            try {
                request.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(request);
                if (response.getStatusLine().getStatusCode() == 200)
                    return EntityUtils.toString(response.getEntity());
            }
            catch (Exception e) {
                System.err.println(e.toString());               
            }
            return "{status:1, errno:1234}";
		}

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
        	// Runs on the UI thread, so the adapter lists are changed on the same thread the
        	// ListViews read them from. The dialog is dismissed before parsing so that it closes
        	// even if parsing fails. Status 1 shows an error toast and leaves the lists as they
        	// were, status 0 replaces both sections, and any other value does nothing.
        	pdialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(result);  
                int status = jsonObj.getInt("status");
                if (status == 1) {
                	Utils.showMsg(getApplicationContext(), "系统异常");
                }
                else if (status == 0) {
                	JSONObject json = jsonObj.getJSONObject("result");                	
                	// The elite header shows only when the elite array has at least one entry.
                	JSONArray eliteCommentArray = json.getJSONArray("elite");
                	if (eliteCommentArray.length()>0)
                		textview_elite_comment.setVisibility(View.VISIBLE);
                	else
                		textview_elite_comment.setVisibility(View.GONE);
                	
            		// The lists are cleared right before the loop, so a refetch replaces rather
            		// than appends. If an element throws partway through, for example on a missing
            		// user field, the catch below ends the refill with only the comments parsed so
            		// far.
            		elite_commentIdList.clear();
            		elite_contentList.clear();                			
            		elite_userIdList.clear();
            		elite_headpicList.clear();                			
            		elite_userNameList .clear();               			
            		elite_userLevelList.clear();               			
            		elite_timeList.clear();               			
            		elite_isVoteList.clear();
            		elite_voteList.clear();               			
            		elite_commentReplyUserNameList.clear();               			
            		elite_commentReplyUserLevelList.clear();               			
            		elite_commentReplyContentList.clear();
                	// Each element must be an object with a user object; id, isVote and user.level
                	// are read as ints, and content, addTimeStr, stVote and the other user fields
                	// as strings.
                	for (int i=0; i<eliteCommentArray.length(); i++) {
                		JSONObject subJson = (JSONObject) eliteCommentArray.get(i);
                		JSONObject user = subJson.getJSONObject("user");	
                		
                		elite_commentIdList.add(subJson.getInt("id"));
                		elite_contentList.add(subJson.getString("content"));                			
                		elite_userIdList.add(user.getString("id"));
                		elite_headpicList.add(user.getString("headPic"));                			
                		elite_userNameList .add(user.getString("userName"));               			
                		elite_userLevelList.add(user.getInt("level"));              			
                		elite_timeList.add(subJson.getString("addTimeStr"));               			
                		elite_isVoteList.add(subJson.getInt("isVote"));
                		elite_voteList.add(subJson.getString("stVote"));   
                		
                		// isNull is true both when replyComment is absent and when it is JSON
                		// null; in either case a null goes into each of the three reply lists so
                		// the indexes stay aligned.
                		if (!subJson.isNull("replyComment")) {
                    		JSONObject replyComment = subJson.getJSONObject("replyComment");
                    		JSONObject replyCommentUser = replyComment.getJSONObject("user");	
                    		elite_commentReplyUserNameList.add(replyCommentUser.getString("userName"));               			
                    		elite_commentReplyUserLevelList.add(replyCommentUser.getInt("level"));               			
                    		elite_commentReplyContentList.add(replyComment.getString("content"));
                		}
                		else {
                			elite_commentReplyUserNameList.add(null);               			
                			elite_commentReplyUserLevelList.add(null);                			
                			elite_commentReplyContentList.add(null);
                		}                			
                	}
            		// Notify and resize only after all twelve elite lists are filled.
            		eliteCommentAdapter.notifyDataSetChanged();	
            		Utils.setListViewHeightBasedOnChildren(question_elite_comment_list_view);
                	
                	// The commentList array fills the latest section and decides whether its
                	// header shows.
                	JSONArray commentArray = json.getJSONArray("commentList");
                	if (commentArray.length()>0)
                		textview_latest_comment.setVisibility(View.VISIBLE);                	
                	else
                		textview_latest_comment.setVisibility(View.GONE);

                	// The empty-state text shows only when both arrays are empty. Example: zero
                	// elite and zero latest shows it; zero elite and three latest hides it and
                	// shows only the latest header.
                	if (eliteCommentArray.length()==0 && commentArray.length()==0)
                			textview_no_comment.setVisibility(View.VISIBLE);
                	else
                		textview_no_comment.setVisibility(View.GONE);
                	
            		latest_commentIdList.clear();
            		latest_contentList.clear();                			
            		latest_userIdList.clear();
            		latest_headpicList.clear();                			
            		latest_userNameList .clear();               			
            		latest_userLevelList.clear();               			
            		latest_timeList.clear();               			
            		latest_isVoteList.clear();
            		latest_voteList.clear();               			
            		latest_commentReplyUserNameList.clear();               			
            		latest_commentReplyUserLevelList.clear();               			
            		latest_commentReplyContentList.clear();
                	for (int i=0; i<commentArray.length(); i++) {
                		JSONObject subJson = (JSONObject) commentArray.get(i);
                		JSONObject user = subJson.getJSONObject("user");	
                		
                		latest_commentIdList.add(subJson.getInt("id"));
                		latest_contentList.add(subJson.getString("content"));                			
                		latest_userIdList.add(user.getString("id"));
                		latest_headpicList.add(user.getString("headPic"));                			
                		latest_userNameList .add(user.getString("userName"));               			
                		latest_userLevelList.add(user.getInt("level"));              			
                		latest_timeList.add(subJson.getString("addTimeStr"));               			
                		latest_isVoteList.add(subJson.getInt("isVote"));
                		latest_voteList.add(subJson.getString("stVote"));     
                		
                		if (!subJson.isNull("replyComment")) {
                    		JSONObject replyComment = subJson.getJSONObject("replyComment");
                    		JSONObject replyCommentUser = replyComment.getJSONObject("user");	
                    		latest_commentReplyUserNameList.add(replyCommentUser.getString("userName"));               			
                    		latest_commentReplyUserLevelList.add(replyCommentUser.getInt("level"));               			
                    		latest_commentReplyContentList.add(replyComment.getString("content"));
                		}
                		else {
                			latest_commentReplyUserNameList.add(null);               			
                			latest_commentReplyUserLevelList.add(null);                			
                			latest_commentReplyContentList.add(null);
                		}                			
                	}
            		latestCommentAdapter.notifyDataSetChanged();	
            		Utils.setListViewHeightBasedOnChildren(question_latest_comment_list_view);
                }
            }
            catch (Exception e) {
                // A parse error of any kind is only logged; visibility changes already made stay
                // in place.
                e.printStackTrace();              
            }           
        }
		
		@Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
	}

	/**
	 * Fetches the question by id and sets only the title text. As with the comment task, the
	 * progress dialog is shown at construction and dismissed in onPostExecute.
	 */
	class GetQuestionDetailTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog    pdialog;

		public GetQuestionDetailTask(Context context) {
	        super();
	        pdialog = new ProgressDialog(context, 0);
	        pdialog.setMessage("加载中");
	        pdialog.show();
		}

		@Override
        protected String doInBackground(String... params) {
            // Posts id as a UTF-8 form field; a non-200 reply or an exception returns the same
            // status 1 fallback string.
            HttpPost request = new HttpPost(Constants.QUESTION_DETAIL_URL);
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            valuePairs.add(new BasicNameValuePair("id", params[0]));
            try {
                request.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(request);
                if (response.getStatusLine().getStatusCode() == 200)
                    return EntityUtils.toString(response.getEntity());
            }
            catch (Exception e) {
                System.err.println(e.toString());               
            }
            return "{status:1, errno:1234}";
		}

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
        	pdialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(result);  
                int status = jsonObj.getInt("status");
                if (status == 1) {
                	Utils.showMsg(getApplicationContext(), "系统异常");
                }
                else if (status == 0) {
                	// The title is read from result.question.title; a status 0 reply without it
                	// throws, the catch logs it, and the title keeps its previous text.
                	JSONObject json = jsonObj.getJSONObject("result");
                	json = json.getJSONObject("question");
                	textview_question_title.setText(json.getString("title"));
        		}
            }
            catch (Exception e) {
                e.printStackTrace();              
            }           
        }
		
		@Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
	}
	
	/**
	 * Sends the delete request for one comment; params[0] is the login id and params[1] the
	 * comment id as a string. It shows no progress dialog and leaves the lists alone, since the
	 * dialog handler has already removed the row.
	 */
	class DeleteQuestionCommentTask extends AsyncTask<String, Integer, String> {
		
		public DeleteQuestionCommentTask() {
	        super();
		}

		@Override
        protected String doInBackground(String... params) {
            // Posts loginId and cid as a UTF-8 form; a non-200 reply or an exception returns the
            // status 1 fallback, which is then reported as a failed delete.
            HttpPost request = new HttpPost(Constants.DELETE_QUESTION_COMMENT_URL);
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            valuePairs.add(new BasicNameValuePair("loginId", params[0]));
            valuePairs.add(new BasicNameValuePair("cid", params[1]));
            try {
                request.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(request);
                if (response.getStatusLine().getStatusCode() == 200)
                    return EntityUtils.toString(response.getEntity());
            }
            catch (Exception e) {
                System.err.println(e.toString());               
            }
            return "{status:1, errno:1234}";
		}

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // Only reports the outcome: status 1 shows the failure toast, status 0 the success
            // toast, and any other value or a parse error shows nothing.
            try {
                JSONObject jsonObj = new JSONObject(result);  
                int status = jsonObj.getInt("status");
                if (status == 1) {
                	Utils.showMsg(getApplicationContext(), "删除问题评论失败");
                }
                else if (status == 0) {
                	Utils.showMsg(getApplicationContext(), "删除问题评论成功");
        		}
            }
            catch (Exception e) {
                e.printStackTrace();              
            }           
        }
		
		@Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
	}
}

/*
 * Shows the comments on one answer, identified by the "id" intent extra, and lets the user copy
 * them, reply to them or delete their own. Twelve parallel lists hold one field each, so index i
 * in every list describes the same comment. GetAnswerCommentTask clears and refills these lists
 * from the server reply, then tells the adapter to redraw. Tapping a row opens a dialog whose
 * choices depend on whether the comment belongs to the logged-in user. Flags read from the
 * application object in onResume refresh the cached ids and reload the list; deleting a comment
 * here sets one of them.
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

public class AnswerCommentActivity extends BaseActivity{
	/**
	 * Cached from the application object in onCreate and refreshed in onResume; userId decides
	 * whether the delete choice appears, and loginId is sent with delete requests.
	 */
	private String userId, loginId; // 用户id和登录id
	private BounceScrollView bouncescrollview;
	private TextView textview_no_comment;
	private TextView textview_comment;

	private String answer_id; // 当前答案id

	private ListView answer_latest_comment_list_view; // 最新评论列表
	private CustomCommentListAdapter latestCommentAdapter; // 最新评论适配器
	
	/**
	 * All twelve lists must keep the same length; a comment without a reply still gets a null in
	 * each of the three reply lists, so indexes stay aligned.
	 */
	private List<Integer> commentIdList = new ArrayList<Integer>(); // 评论id
	private List<String> contentList = new ArrayList<String>(); // 评论内容
	private List<String> userIdList = new ArrayList<String>(); // 用户id
	private List<String> headpicList = new ArrayList<String>(); // 用户头像
	private List<String> userNameList = new ArrayList<String>(); // 用户名
	private List<Integer> userLevelList = new ArrayList<Integer>(); // 用户等级
	private List<String> timeList = new ArrayList<String>(); // 时间
	private List<Integer> isVoteList= new ArrayList<Integer>(); // 是否赞过
	private List<String> voteList = new ArrayList<String>(); // 点赞数
	private List<String> commentReplyUserNameList = new ArrayList<String>(); // 用户名
	private List<Integer> commentReplyUserLevelList = new ArrayList<Integer>(); // 用户等级
	private List<String> commentReplyContentList = new ArrayList<String>(); // 用户内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_comment);
		
		// Without a network, none of the views, ids or the adapter are set up, so the screen keeps
		// its layout defaults.
		if(!Utils.isNetworkConnected(AnswerCommentActivity.this)){
			Utils.showMsg(getApplicationContext(),
					getResources().getString(R.string.no_network));
		}
		// 有网络连接
		else{
			bouncescrollview = (BounceScrollView)findViewById(R.id.bouncescrollview);
			bouncescrollview.setVisibility(View.VISIBLE);
			textview_no_comment = (TextView)findViewById(R.id.textview_no_comment);
			textview_comment = (TextView)findViewById(R.id.textview_comment);
			answer_latest_comment_list_view = (ListView)findViewById(R.id.answer_latest_comment_list_view);
			
			// The answer id stays a string; it is sent as the "aid" form field when loading and
			// passed on as the "aid" extra when replying.
			answer_id = getIntent().getStringExtra("id");
			MyApp myApp = (MyApp) getApplicationContext();
	    	userId = myApp.getLoginUserId();
	    	loginId = myApp.getLoginId();
			// 实例化最新回答评论列表适配器
	    	latestCommentAdapter = new CustomCommentListAdapter(getApplicationContext(), AnswerCommentActivity.this, 
					"answer", loginId, commentIdList, contentList, userIdList, 
					headpicList, userNameList, userLevelList, 
					timeList, isVoteList, voteList, commentReplyUserNameList, 
					commentReplyUserLevelList, commentReplyContentList);
			answer_latest_comment_list_view.setAdapter(latestCommentAdapter);
			
	    	// 获取答案评论
	        GetAnswerCommentTask task = new GetAnswerCommentTask(AnswerCommentActivity.this);
	    	// params[0] is the answer id and params[1] the login id, matching the form fields
	    	// built in doInBackground.
	    	task.execute(answer_id, myApp.getLoginId());
	    	
	    	// 添加列表项监听
			answer_latest_comment_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(final AdapterView<?> parent, View view, final int position, long id){
					// The row position indexes straight into the parallel lists, which holds only
					// while the rows follow the list order.
					show_copy_reply_dialog(contentList.get(position), userIdList.get(position),
							commentIdList.get(position), position);
				}
			});
		}
	}
	
	public void show_copy_reply_dialog(final String content, final String comment_user_id,
			final Integer comment_id, final int idx){
		Context context = new ContextThemeWrapper(AnswerCommentActivity.this, android.R.style.Theme_Light);
		String []copy_reply_dialog_list = null;
		// Example: userId "7" and comment author "7" give three choices, so which 2 means delete.
		// For any other author, or when userId is null, only copy and reply are offered.
		if(userId != null && userId.equals(comment_user_id)){
			copy_reply_dialog_list = new String[]{"拷贝", "回复", "删除"};
		}
		else{
			copy_reply_dialog_list = new String[]{"拷贝", "回复"};
		}
    	ArrayAdapter<String> aa = new ArrayAdapter<String>(context,                 
            android.R.layout.simple_list_item_1, copy_reply_dialog_list);
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);                
        builder.setTitle("请选择");
    	// With no item preselected (-1), the first tap both picks and closes, and which is the
    	// tapped position in copy_reply_dialog_list.
    	builder.setSingleChoiceItems(aa, -1, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			dialog.dismiss();
    			MyApp myApp = (MyApp) getApplicationContext();
    			switch (which){                      
    	            case 0: 
    	            	ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
                        cmb.setText(content);
    	                break;
    	            // Replying needs a login; otherwise LoginActivity opens with "answer_comment"
    	            // as the source extra.
    	            case 1:
    	            	// 回复 跳转到评论回复页面
    	            	if(!myApp.isLogin()){
    	            		Intent intent = new Intent(getApplicationContext(),
        	            			LoginActivity.class);
        	            	intent.putExtra("source", "answer_comment");
        	            	startActivity(intent);
    	            	}
    	            	else{
    	            		Intent intent = new Intent(getApplicationContext(),
        	            			NewAnswerCommentActivity.class);
        	            	// "cid" names the comment being replied to; comment() starts the same
        	            	// screen without it, for a plain new comment.
        	            	intent.putExtra("aid", answer_id);
        	            	intent.putExtra("cid", String.valueOf(comment_id));
        	            	startActivity(intent);
    	            	}
    	                break;
    	            case 2:
    	            	// 删除答案评论
    	            	DeleteAnswerCommentTask task = new DeleteAnswerCommentTask();
        		    	task.execute(loginId, String.valueOf(comment_id));
        		    	// Makes onResume reload the comments from the server when this screen
        		    	// resumes.
        		    	myApp.setRemoveAnswerComment(true);
        		    	// idx is an int, so List.remove(int) removes by position even on the
        		    	// Integer list, keeping all twelve lists aligned.
        		    	commentIdList.remove(idx);
        				contentList.remove(idx);
        				userIdList.remove(idx);
        				headpicList.remove(idx);
        				userNameList.remove(idx);
        				userLevelList.remove(idx);
        				timeList.remove(idx);
        				isVoteList.remove(idx);
        				voteList.remove(idx);
        				commentReplyUserNameList.remove(idx);
        				commentReplyUserLevelList.remove(idx);
        				commentReplyContentList.remove(idx);
        				// 更新最新评论列表项内容
        				latestCommentAdapter.notifyDataSetChanged();
    					// 设置ListView的高度
        				Utils.setListViewHeightBasedOnChildren(answer_latest_comment_list_view);
    	            	break;
    				default:
    				    break;
    	        }}
    		});
    	// 取消按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(AnswerCommentActivity.this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(AnswerCommentActivity.this);
		MyApp myApp = (MyApp) getApplicationContext();
		// 刚刚登录过更新userId和loginId
		if(myApp.isJustLogin()){
			// Refreshing the ids after a login lets the delete choice appear for the user's own
			// comments without reopening the screen.
			userId = myApp.getLoginUserId();
	    	loginId = myApp.getLoginId();
		}
		
		// 添加答案评论
		if(myApp.isAddAnswerComment()){
			// While this flag reads true, every resume reloads the list and shows a progress
			// dialog.
			userId = myApp.getLoginUserId();
	    	loginId = myApp.getLoginId();
			GetAnswerCommentTask task = new GetAnswerCommentTask(AnswerCommentActivity.this);
	    	task.execute(answer_id, myApp.getLoginId());
		}
		
		// 删除答案评论
		if(myApp.isRemoveAnswerComment()){
			// If the add flag is also true, this starts a second load in the same resume.
			userId = myApp.getLoginUserId();
	    	loginId = myApp.getLoginId();
	    	GetAnswerCommentTask task = new GetAnswerCommentTask(AnswerCommentActivity.this);
	    	task.execute(answer_id, myApp.getLoginId());
		}
	}
	
	public void cancel(View v){
		finish();
	}
	
	public void comment(View v){
		MyApp myApp = (MyApp) getApplicationContext();
		// 未登录 先登录后评论
		if(!myApp.isLogin()){
			Intent intent = new Intent(AnswerCommentActivity.this, LoginActivity.class);
			// comment() passes "question_comment" as the login source, while the reply path in the
			// dialog passes "answer_comment".
			intent.putExtra("source", "question_comment");
			startActivity(intent);
		}
		// 已经登录直接评论
		else{
        	Intent intent = new Intent(AnswerCommentActivity.this, NewAnswerCommentActivity.class);
            intent.putExtra("aid", answer_id);
        	startActivity(intent);
		}
	}
	
	// 获取答案评论
	class GetAnswerCommentTask extends AsyncTask<String, Integer, String>{
		/**
		 * Shown from the constructor, so each load started in onCreate or onResume shows its own
		 * spinner until its onPostExecute.
		 */
		ProgressDialog pdialog;
		String loginId;
		public GetAnswerCommentTask(Context context){
			pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
	    	pdialog.setMessage("加载中");
	    	pdialog.show();
		}
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected String doInBackground(String... params){
			HttpPost httpRequest = new HttpPost(Constants.ANSWER_COMMENT_URL);
			// 表单参数
	        List<NameValuePair> param = new ArrayList<NameValuePair>();
	        param.add(new BasicNameValuePair("aid", params[0]));
	        param.add(new BasicNameValuePair("loginId", params[1]));
	        loginId = params[1];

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
	        // Parses as status 1, so any non-200 reply or exception ends in the system error
	        // message and leaves the current rows unchanged.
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
	        	if(jsonResult.getInt("status") == 1){
                    // 系统异常
                    Utils.showMsg(getApplicationContext(), "系统异常");
	        	}
	        	// 答案评论列表
	        	else if(jsonResult.getInt("status") == 0){
					// The reply is read as result.commentList; if that key is missing,
					// JSONException is thrown and logged, and the old rows stay on screen.
					JSONArray latestCommentList = jsonResult.getJSONObject("result").getJSONArray("commentList");
					// 没有评论
					if(latestCommentList.length() == 0){
						// Exactly one of the two headers is visible after each successful load.
						textview_no_comment.setVisibility(View.VISIBLE);
						textview_comment.setVisibility(View.GONE);
					}
					// 有评论
					else{
						textview_no_comment.setVisibility(View.GONE);
						textview_comment.setVisibility(View.VISIBLE);
					}
					// Clearing before refilling makes each load replace the rows, so repeated
					// reloads from onResume do not duplicate comments.
					commentIdList.clear();
					contentList.clear();
					userIdList.clear();
					headpicList.clear();
					userNameList.clear();
					userLevelList.clear();
					timeList.clear();
					isVoteList.clear();
					voteList.clear();
					commentReplyUserNameList.clear();
					commentReplyUserLevelList.clear();
					commentReplyContentList.clear();
					for (int i=0; i<latestCommentList.length(); i++){
						// If any comment lacks a field, getInt or getString throws and the loop
						// stops part way, with only the earlier comments added and no redraw.
						JSONObject comment = (JSONObject)latestCommentList.get(i);
						JSONObject commentUser = comment.getJSONObject("user");
						commentIdList.add(comment.getInt("id"));
						contentList.add(comment.getString("content"));
						userIdList.add(commentUser.getString("id"));
						headpicList.add(commentUser.getString("headPic"));
						userNameList.add(commentUser.getString("userName"));
						userLevelList.add(commentUser.getInt("level"));
						timeList.add(comment.getString("addTimeStr"));
						isVoteList.add(comment.getInt("isVote"));
						voteList.add(comment.getString("stVote"));
						// 有评论回复
						if(!comment.isNull("replyComment")){
							// isNull is true both for a missing "replyComment" key and for an
							// explicit JSON null, and both take the branch that adds nulls.
							JSONObject replyComment = comment.getJSONObject("replyComment");
							JSONObject replyCommentUser = replyComment.getJSONObject("user");
							commentReplyUserNameList.add(replyCommentUser.getString("userName"));
							commentReplyUserLevelList.add(replyCommentUser.getInt("level"));
							commentReplyContentList.add(replyComment.getString("content"));
						}
						// 没有评论回复
						else{
							// These nulls keep the reply lists the same length as the others;
							// commentReplyUserLevelList takes a null Integer here.
							commentReplyUserNameList.add(null);
							commentReplyUserLevelList.add(null);
							commentReplyContentList.add(null);
						}
					}
					// 更新最新评论列表项内容
					latestCommentAdapter.notifyDataSetChanged();
					// 设置ListView的高度
					Utils.setListViewHeightBasedOnChildren(answer_latest_comment_list_view);
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 删除答案评论
	class DeleteAnswerCommentTask extends AsyncTask<String, Integer, String>{
		public DeleteAnswerCommentTask(){
			
		}
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected String doInBackground(String... params){
			HttpPost httpRequest = new HttpPost(Constants.DELETE_ANSWER_COMMENT_URL);
			// 表单参数
	        List<NameValuePair> param = new ArrayList<NameValuePair>();
	        param.add(new BasicNameValuePair("loginId", params[0]));
	        param.add(new BasicNameValuePair("cid", params[1]));
	        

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
	        // Parses as status 1, so a failed request shows the failure message even though the
	        // row was already removed locally.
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
	        	if(jsonResult.getInt("status") == 1){
	                Utils.showMsg(getApplicationContext(), "删除答案评论失败");
	        	}
	        	else if(jsonResult.getInt("status") == 0){
	        		// Status 0 only confirms with a message; the lists and the adapter were
	        		// already updated when delete was chosen.
	        		Utils.showMsg(getApplicationContext(), "删除答案评论成功");
	        	}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows one question with its picture, author, comment count and answers, plus its latest comments
 * when it has no answers, and lets the user follow, answer, share, manage or close it. onCreate
 * binds the views, reads the question id from the intent and starts two background tasks: one
 * fills the header and the button states, the other refills the answer lists and, if it finds
 * none, starts the comment load. Each task except the image one posts a form to a server endpoint
 * off the main thread and parses the JSON reply on the main thread, with status 0 as success and
 * status 1 as an error. onResume reads flags on the shared MyApp state, clears each one it acts
 * on, and refreshes only the parts that changed. The parallel lists held as fields are cleared and
 * refilled in place, so the adapters built in onCreate keep the same list objects.
 */
package zenmenix.shiqu.question;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.CacheService;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.ShareActivity;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomCommentListAdapter;
import zenmenix.shiqu.adapter.CustomQuestionAnswerListAdapter;
import zenmenix.shiqu.goods.GoodsQuestionActivity;
import zenmenix.shiqu.home.BounceScrollView;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.user.UserDetailActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionDetailActivity extends BaseActivity {
	private BounceScrollView bouncescrollview;
	private LinearLayout layout_top;
	private LinearLayout layout_bottom;
	private TextView activity_title;
	private ImageView imageview_store;
	private ImageView imageview_question_pic;
	private TextView textview_question_title;
	private TextView textview_question_comment;
	private ImageView imageview_question_user_headpic;
	private TextView textview_question_user_username;
	private TextView textview_question_user_introduce;
	private ListView question_answer_list_view;
	private LinearLayout layout_watch;
	private LinearLayout layout_watched;
	private LinearLayout layout_answer;
	private LinearLayout layout_answered;
	private LinearLayout layout_draft;
	private LinearLayout layout_manage;
	private LinearLayout layout_no_answer;
	private ListView question_latest_comment_list_view;
	private TextView textview_latest_comment;
	
	/**
	 * Answer rows. Entry i of every list from idList to voteList belongs to the same answer.
	 * GetQuestionAnswerTask adds exactly one entry to each of the eight lists per answer, so they
	 * stay the same length, and the item click handler can use a row position directly as an index
	 * into idList.
	 */
	CustomQuestionAnswerListAdapter answerAdapter;
	private CustomCommentListAdapter latestCommentAdapter;
	private List<String> idList = new ArrayList<String>();
    private List<String> summaryList = new ArrayList<String>();
    private List<String> userIdList = new ArrayList<String>();
    private List<String> headpicList = new ArrayList<String>();
    private List<String> userNameList = new ArrayList<String>();
    private List<Integer> userLevelList = new ArrayList<Integer>();
    private List<String> userInstructionList = new ArrayList<String>();
    private List<String> voteList = new ArrayList<String>();
    
	/**
	 * Question data kept from the last successful detail reply for share and userDetail. All of it
	 * stays null until GetQuestionDetailTask reaches status 0, so tapping share or the author
	 * before then sends null values.
	 */
	private String question_id;
	private String question_user_id;
	private String question_image_url;
	/**
	 * A 200 by 200 copy made by DownloadImageTask. It is null when the question has no picture or
	 * the file did not decode, and share then attaches no bitmap.
	 */
	private Bitmap question_image;
	private String question_title;
	private String question_username;
	
    /**
     * Latest-comment rows, filled only by GetQuestionCommentTask. Each comment adds one entry to
     * every one of these twelve lists. The three reply lists get null for a comment without a
     * reply, so index i lines up across all of them.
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
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail);
		// When offline only a message is shown. No views are bound and no task starts, so the
		// fields set in the else branch stay null until onResume recreates the screen online.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		} else {
			// Only this online branch makes the scroll view visible and binds the views that the
			// tasks and onResume later write to.
			bouncescrollview = (BounceScrollView) findViewById(R.id.bouncescrollview);
			bouncescrollview.setVisibility(View.VISIBLE);
			layout_top = (LinearLayout) findViewById(R.id.layout_top);
			layout_bottom = (LinearLayout) findViewById(R.id.layout_bottom);
			activity_title = (TextView) findViewById(R.id.activity_title);
			imageview_store = (ImageView) findViewById(R.id.imageview_store);
			imageview_question_pic = (ImageView) findViewById(R.id.imageview_question_pic);
			textview_question_title = (TextView) findViewById(R.id.textview_question_title);
			textview_question_comment = (TextView) findViewById(R.id.textview_question_comment);
			imageview_question_user_headpic = (ImageView) findViewById(R.id.imageview_question_user_headpic);
			textview_question_user_username = (TextView) findViewById(R.id.textview_question_user_username);
			textview_question_user_introduce = (TextView) findViewById(R.id.textview_question_user_introduce);
			question_answer_list_view = (ListView) findViewById(R.id.question_answer_list_view);
			layout_watch = (LinearLayout) findViewById(R.id.layout_watch);
			layout_watched = (LinearLayout) findViewById(R.id.layout_watched);
			layout_answer = (LinearLayout) findViewById(R.id.layout_answer);
			layout_answered = (LinearLayout) findViewById(R.id.layout_answered);
			layout_draft = (LinearLayout) findViewById(R.id.layout_draft);
			layout_manage = (LinearLayout) findViewById(R.id.layout_manage);
			layout_no_answer = (LinearLayout) findViewById(R.id.layout_no_answer);
		
			// Every task below is keyed by this id, and share builds its address from it.
			question_id = getIntent().getStringExtra("id");
			// 如果有问题名称参数，先显示上再说
			String title = getIntent().getStringExtra("title");
			if (title != null && ! title.isEmpty()) {
				activity_title.setText(title);
			}
			
			// Final so the item click listener below can reach the same MyApp instance.
			final MyApp appState = ((MyApp) getApplicationContext());
			
			// The adapter gets the field lists while they are still empty. Rows appear only after
			// GetQuestionAnswerTask fills these same list objects and notifies it.
			answerAdapter = new CustomQuestionAnswerListAdapter(
					getApplicationContext(),
					idList, 
					summaryList, 
					userIdList,
					headpicList,
					userNameList,
					userLevelList,
					userInstructionList,
					voteList
					);
			question_answer_list_view.setAdapter(answerAdapter);
			question_answer_list_view.setFocusable(false);
			
			// 加载提问详情
			GetQuestionDetailTask getquestiondetailtask = new GetQuestionDetailTask(this);
			// Parameter order matters. The task reads params[0] as the question id and params[1]
			// as the login id sent to the server. It reads params[2] as the user id that it
			// compares with the author's id to decide on the manage controls.
			getquestiondetailtask.execute(question_id, appState.getLoginId(), appState.getLoginUserId());
			
			GetQuestionAnswerTask getquestionanswertask = new GetQuestionAnswerTask(this);
			// Started right after the detail task. The two replies write to separate views, apart
			// from both scrolling to the top, so the code does not depend on which arrives first.
			getquestionanswertask.execute(question_id);
			
			question_answer_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// readAnswer is told about the answer before the answer screen opens. The same
					// id, taken from idList at the tapped position, is passed as the extra.
					appState.readAnswer(idList.get(position));
					Intent intent = new Intent(getApplicationContext(),AnswerDetailActivity.class);
				    intent.putExtra("id", idList.get(position));
				    intent.putExtra("source", "question_detail"); 
					startActivity(intent);
				}
			});

			// 加载最新的评论
			textview_latest_comment = (TextView) findViewById(R.id.textview_latest_comment);
			question_latest_comment_list_view = (ListView) findViewById(R.id.question_latest_comment_list_view);
			// The adapter is created after both tasks were started, which is still in time. The
			// only GetQuestionCommentTask is started from GetQuestionAnswerTask.onPostExecute,
			// which runs on the main thread after onCreate has returned, so this adapter and the
			// comment views exist by then.
			latestCommentAdapter = new CustomCommentListAdapter( 
					getApplicationContext(),
					this, 
					"question",
					appState.getLoginId(),
					latest_commentIdList, 
					latest_contentList, 
					latest_userIdList, 
					latest_headpicList, 
					latest_userNameList, 
					latest_userLevelList, 
					latest_timeList,
					latest_isVoteList, 
					latest_voteList, 
					latest_commentReplyUserNameList, 
					latest_commentReplyUserLevelList, 
					latest_commentReplyContentList 
					);
			question_latest_comment_list_view.setAdapter(latestCommentAdapter);
			
		}
	}
	
	public void onPause() {
		super.onPause();
		// Pairs with the MobclickAgent.onResume call in onResume, so the analytics agent sees each
		// visit begin and end.
		MobclickAgent.onPause(this);
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Offline, onResume does nothing beyond the analytics call, and all views keep their last
		// state.
		if (Utils.isNetworkConnected(this)) {
			// Opened offline, so onCreate set nothing up: run it again now that the network is back.
			if (answerAdapter == null) {
				recreate();
				return;
			}
			final MyApp appState = ((MyApp) getApplicationContext());
			
			// Each flag is cleared before its work starts, so a later onResume does not repeat the
			// work. Adding and removing a comment both only refresh the count, so if both flags
			// are set, two count tasks run.
			if (appState.isAddQuestionComment()) {
				appState.setAddQuestionComment(false);
				GetQuesionCommentCountTask getquesioncommentcounttask = new GetQuesionCommentCountTask();
				getquesioncommentcounttask.execute(
					question_id, 
					appState.getLoginId()
					);
			}
			
			if (appState.isRemoveQuestionComment()) {
				appState.setRemoveQuestionComment(false);
				GetQuesionCommentCountTask getquesioncommentcounttask = new GetQuesionCommentCountTask();
				getquesioncommentcounttask.execute(
					question_id, 
					appState.getLoginId()
					);
			}
			
			// After a new answer, the answered button replaces the other two and the answer list
			// is reloaded. If isAddDraft is also set, its block runs next and the draft button is
			// the one left visible.
			if (appState.isAddAnswer()) {
				appState.setAddAnswer(false);
				layout_answer.setVisibility(View.GONE);
				layout_answered.setVisibility(View.VISIBLE);
				layout_draft.setVisibility(View.GONE);
				
				GetQuestionAnswerTask getquestionanswertask = new GetQuestionAnswerTask(this);
				getquestionanswertask.execute(question_id);
				
			}
			if (appState.isAddDraft()) {
				appState.setAddDraft(false);
				layout_answer.setVisibility(View.GONE);
				layout_answered.setVisibility(View.GONE);
				layout_draft.setVisibility(View.VISIBLE);
			}
			
		    // After a vote the whole answer list is fetched again, so voteList comes fresh from
		    // the server rather than being adjusted here.
		    if (appState.isVoteAnswer()) {
		    	appState.setVoteAnswer(false);
		    	GetQuestionAnswerTask getquestionanswertask = new GetQuestionAnswerTask(this);
				getquestionanswertask.execute(question_id);
		    }
		    
		    // After a login only the follow or manage and the answer, answered or draft buttons
		    // are refreshed. The new login id and user id are used, so an author with no answers
		    // now sees the manage controls.
		    if (appState.isJustLogin()) {
		    	GetQuestionWatchAndAnswerTask getquestionwatchandanswertask = new GetQuestionWatchAndAnswerTask(this);
				getquestionwatchandanswertask.execute(question_id, appState.getLoginId(), appState.getLoginUserId());
				
		    }
			
		    // Runs on every online resume, even when no task started, and redraws the rows from
		    // the lists as they stand.
		    answerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads the full question and fills the header, author block and both button groups. The
	 * progress dialog is shown as soon as the task is constructed, before execute. It is dismissed
	 * first thing in onPostExecute, so it closes on success and on failure alike.
	 */
	class GetQuestionDetailTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		/**
		 * Copied from params[2] on the background thread and read in onPostExecute, which runs
		 * only after doInBackground has returned.
		 */
		String userId;
		public GetQuestionDetailTask(Context context) {
			pdialog = new ProgressDialog(context,0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.QUESTION_DETAIL_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("id", params[0]));
			httpParams.add(new BasicNameValuePair("loginId", params[1]));
			userId = params[2];
			try {
				// The form is sent UTF-8 encoded. Only an HTTP 200 reply returns its body. Any
				// other status, or any exception while building or sending the request, falls
				// through to the fixed fallback string.
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// The fallback parses as status 1, so onPostExecute shows the system-error message. A
			// network failure and a server-reported error look the same to the user.
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				// Status 1 shows the error message, status 0 renders, and any other status changes
				// nothing. A missing key throws inside the try and stops rendering at that step,
				// leaving the views set before it as they are. Likewise, an isReply outside 0, 1
				// and 2 matches no branch below and leaves the answer, answered and draft buttons
				// unchanged.
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					JSONObject question = json.getJSONObject("result").getJSONObject("question");
					JSONObject questionUser = question.getJSONObject("user");
					
					question_user_id = questionUser.getString("id");
					
					// An empty pic string hides the picture view and starts no image task, so
					// question_image stays null and share sends no bitmap.
					question_image_url = question.getString("pic");
					if (!question.getString("pic").isEmpty()) {
						new DownloadImageTask(imageview_question_pic).execute(question.getString("pic"));
					} else {
						imageview_question_pic.setVisibility(View.GONE);
					}
					question_title = question.getString("title");
					textview_question_title.setText(question.getString("title"));
					// The store icon is only ever shown here, never hidden, when hasGoods is true.
					if (question.getBoolean("hasGoods")) {
						imageview_store.setVisibility(View.VISIBLE);
					}
					textview_question_comment.setText(question.getString("stComment"));
					new DownloadImageRoundCornerTask(imageview_question_user_headpic).execute(questionUser.getString("headPic"));
					question_username = questionUser.getString("userName");
					textview_question_user_username.setText(questionUser.getString("userName"));
					// Level 1 gets one name colour and every other level gets the second colour.
					if (questionUser.getInt("level") == 1) {
						textview_question_user_username.setTextColor(Color.parseColor("#FF4498DC"));
					} else {
						textview_question_user_username.setTextColor(Color.parseColor("#FF333333"));
					}
					String introduce = questionUser.getString("introduce");
					// An empty introduction leaves the text blank. Otherwise it is prefixed with a
					// full-width comma: "designer" is shown as "，designer".
					if (introduce.isEmpty()) {
						textview_question_user_introduce.setText("");
					} else {
						textview_question_user_introduce.setText("，" + introduce);
					}
					// Manage controls replace the follow controls only for the author of a
					// question with no answers. With stAnswer 0 and userId equal to the author id,
					// manage shows. With stAnswer 2, or with a null userId, isFollow decides
					// instead: 0 shows follow and any other value shows followed.
					if (question.getInt("stAnswer") == 0 
							&& userId != null
							&& userId.equals(questionUser.getString("id"))
							) {
						layout_watch.setVisibility(View.GONE);
						layout_watched.setVisibility(View.GONE);
						layout_manage.setVisibility(View.VISIBLE);
					} else {
						if (question.getInt("isFollow") == 0) {
							layout_watch.setVisibility(View.VISIBLE);
							layout_watched.setVisibility(View.GONE);
							layout_manage.setVisibility(View.GONE);
						} else {
							layout_watch.setVisibility(View.GONE);
							layout_watched.setVisibility(View.VISIBLE);
							layout_manage.setVisibility(View.GONE);
						}
					}
					
					// 根据回复状态显示回答、已回答或草稿按钮
					if (question.getInt("isReply") == 0) {
						layout_answer.setVisibility(View.VISIBLE);
						layout_answered.setVisibility(View.GONE);
						layout_draft.setVisibility(View.GONE);
					} else if (question.getInt("isReply") == 1) {
						layout_answer.setVisibility(View.GONE);
						layout_answered.setVisibility(View.VISIBLE);
						layout_draft.setVisibility(View.GONE);
					}else if (question.getInt("isReply") == 2) {
						layout_answer.setVisibility(View.GONE);
						layout_answered.setVisibility(View.GONE);
						layout_draft.setVisibility(View.VISIBLE);
					}
					// Returns to the top once the header has its content, as GetQuestionAnswerTask
					// does after filling the list.
					bouncescrollview.smoothScrollTo(0, 0);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	
	/**
	 * Requests the same detail endpoint with the same three parameters as GetQuestionDetailTask,
	 * but applies only the ownership, follow and reply rules. The header, picture and texts are
	 * left untouched. onResume runs it after a login so the buttons reflect the new user. It shows
	 * no progress dialog, and its constructor does not use the context.
	 */
	class GetQuestionWatchAndAnswerTask extends AsyncTask<String, Integer, String> {
		String userId;
		public GetQuestionWatchAndAnswerTask(Context context) {
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.QUESTION_DETAIL_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("id", params[0]));
			httpParams.add(new BasicNameValuePair("loginId", params[1]));
			// Kept for onPostExecute, like GetQuestionDetailTask.userId.
			userId = params[2];
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// The same fallback as the detail task, so a failed request ends in the system-error
			// message.
			return "{status:1, errno:1234}";
		}
	
		protected void onCancelled() {
			super.onCancelled();
		}
	
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					JSONObject question = json.getJSONObject("result").getJSONObject("question");
					JSONObject questionUser = question.getJSONObject("user");
					// The same ownership rule as in GetQuestionDetailTask, checked against the
					// user id that onResume passed in.
					if (question.getInt("stAnswer") == 0 
							&& userId != null
							&& userId.equals(questionUser.getString("id"))
							) {
						layout_watch.setVisibility(View.GONE);
						layout_watched.setVisibility(View.GONE);
						layout_manage.setVisibility(View.VISIBLE);
					} else {
						if (question.getInt("isFollow") == 0) {
							layout_watch.setVisibility(View.VISIBLE);
							layout_watched.setVisibility(View.GONE);
							layout_manage.setVisibility(View.GONE);
						} else {
							layout_watch.setVisibility(View.GONE);
							layout_watched.setVisibility(View.VISIBLE);
							layout_manage.setVisibility(View.GONE);
						}
					}
					
					// 根据回复状态显示回答、已回答或草稿按钮
					if (question.getInt("isReply") == 0) {
						layout_answer.setVisibility(View.VISIBLE);
						layout_answered.setVisibility(View.GONE);
						layout_draft.setVisibility(View.GONE);
					} else if (question.getInt("isReply") == 1) {
						layout_answer.setVisibility(View.GONE);
						layout_answered.setVisibility(View.VISIBLE);
						layout_draft.setVisibility(View.GONE);
					}else if (question.getInt("isReply") == 2) {
						layout_answer.setVisibility(View.GONE);
						layout_answered.setVisibility(View.GONE);
						layout_draft.setVisibility(View.VISIBLE);
					}
					bouncescrollview.smoothScrollTo(0, 0);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		protected void onPreExecute() {
	
		}
	
		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	/**
	 * Reloads every answer of the question into the eight answer lists. Its own question_id
	 * shadows the activity field. It is set in doInBackground and read in onPostExecute to start
	 * the comment task, and context is kept for that task's progress dialog.
	 */
	class GetQuestionAnswerTask extends AsyncTask<String, Integer, String> {
		
		String question_id;
		Context context;
		public GetQuestionAnswerTask(Context context) {
			this.context = context;
		}
		@Override
		protected String doInBackground(String... params) {
			question_id = params[0];
			HttpPost request = new HttpPost(Constants.QUESTION_ANSWER_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			// This endpoint takes the question id under the key qid, where the detail endpoint
			// uses id.
			httpParams.add(new BasicNameValuePair("qid", params[0]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					JSONArray answerList = json.getJSONObject("result").getJSONArray("answerList");
					// With no answers, the no-answer block shows and the latest comments load
					// instead. With answers, the comment heading and list are hidden. So when an
					// onResume reload finds a first answer, comments loaded by an earlier empty
					// result disappear.
					if (answerList.length() == 0) {
						layout_no_answer.setVisibility(View.VISIBLE);
						GetQuestionCommentTask getquestioncommenttask = new GetQuestionCommentTask(context);
						getquestioncommenttask.execute(question_id);
					} else {
						layout_no_answer.setVisibility(View.GONE);
						textview_latest_comment.setVisibility(View.GONE);
						question_latest_comment_list_view.setVisibility(View.GONE);
					}
					
					// The lists are emptied and refilled in place on every load, so reloads from
					// onResume replace rows rather than append them. An empty reply still clears
					// them and leaves zero rows.
					idList.clear();
				    summaryList.clear();
				    userIdList.clear();
				    headpicList.clear();
				    userNameList.clear();
				    userLevelList.clear();
				    userInstructionList.clear();
				    voteList.clear();
					
					for (int i = 0; i < answerList.length(); i ++) {
						JSONObject answer = (JSONObject)answerList.get(i);
						JSONObject answerUser = answer.getJSONObject("user");
						
						idList.add(answer.getString("id"));
					    // Only the summary passes through Utils.getPlainContent before it is
					    // stored. Every other field is stored as the reply gives it, with level
					    // read as an int and stVote kept as a string.
					    summaryList.add(Utils.getPlainContent(answer.getString("summary")));
					    userIdList.add(answerUser.getString("id"));
					    headpicList.add(answerUser.getString("headPic"));
					    userNameList.add(answerUser.getString("userName"));
					    userLevelList.add(answerUser.getInt("level"));
					    userInstructionList.add(answerUser.getString("introduce"));
					    voteList.add(answer.getString("stVote"));
					}
					// The data is refreshed first, then Utils.setListViewHeightBasedOnChildren
					// runs on the list view, then the scroll view returns to the top.
					answerAdapter.notifyDataSetChanged();
					Utils.setListViewHeightBasedOnChildren(question_answer_list_view);
					bouncescrollview.smoothScrollTo(0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	
	/**
	 * Refreshes only the comment count. It requests the detail endpoint with the question id and
	 * login id, and on status 0 copies stComment into the count text. It shows no dialog. Failures
	 * show the error message or are printed.
	 */
	class GetQuesionCommentCountTask extends AsyncTask<String, Integer, String> {
		public GetQuesionCommentCountTask() {
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.QUESTION_DETAIL_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("id", params[0]));
			httpParams.add(new BasicNameValuePair("loginId", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					JSONObject question = json.getJSONObject("result").getJSONObject("question");
					textview_question_comment.setText(question.getString("stComment"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	
	/**
	 * Loads the question picture by decoding the file at the path that CacheService.getImageURI
	 * returns for the URL. It returns null if that step throws or the file does not decode.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView imageView;

	    public DownloadImageTask(ImageView bmImage) {
	        this.imageView = bmImage;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String url = urls[0];
	        
	        Bitmap bitmap = null;
	        try {
	        	bitmap = BitmapFactory.decodeFile(CacheService.getImageURI(url).getPath());
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap bitmap) {
	        // The bitmap is set even when it is null, which clears the view. The share copy is
	        // scaled to a fixed 200 by 200 without filtering, so an 800 by 600 picture loses its
	        // aspect ratio. A null bitmap resets question_image so share attaches nothing.
	        imageView.setImageBitmap(bitmap);
	        if (bitmap != null) {
	        	question_image = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
	        } else {
	        	question_image = null;
	        }
	    }
	}
	
	/**
	 * Closes this screen.
	 */
	public void cancel(View view) {
		finish();
	}
	
	/**
	 * Sends whatever detail fields are loaded so far. The bitmap goes into a separate Bundle
	 * merged with putExtras, and only when decoding produced one.
	 */
	public void share(View view) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("type", Constants.QUESTION);
		intent.putExtra("question_id", question_id);
		intent.putExtra("question_title", question_title);
		// The share address is a fixed prefix with question_id appended, so id 57 gives an address
		// ending in id=57.
		intent.putExtra("question_url", "http://www.share.example/static/wap/extended_share.php?action=q&id=" + question_id);
		intent.putExtra("question_image_url", question_image_url);
		if (question_image != null) {
	        Bundle data = new Bundle();
	        data.putParcelable("question_image", question_image);
	        intent.putExtras(data);
		}
		intent.putExtra("question_username", question_username);
	    
		startActivity(intent);
	}
	/**
	 * question_user_id comes from the detail reply and is null until it arrives.
	 */
	public void userDetail(View view) {
		Intent intent = new Intent(this, UserDetailActivity.class);
	    intent.putExtra("id", question_user_id);
		startActivity(intent);
	}
	/**
	 * Adding or removing a comment on the comment screen is reflected here through the comment
	 * flags that onResume checks.
	 */
	public void questionComment(View view) {
		Intent intent = new Intent(this, QuestionCommentActivity.class);
		intent.putExtra("id", question_id);
		intent.putExtra("source", "question_detail");
		startActivity(intent);
	}
	/**
	 * When not logged in, this opens the login screen with source question_detail, and when
	 * onResume later sees isJustLogin it refreshes the buttons. When logged in, it follows the
	 * question, passing the login id first and the question id second, the order
	 * FollowQuestionTask reads them.
	 */
	public void watch(View view) {
		MyApp appState = ((MyApp) getApplicationContext());
		if (! appState.isLogin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "question_detail");
			startActivity(intent);
		} else {
			FollowQuestionTask followquestiontask = new FollowQuestionTask(this);
			followquestiontask.execute(
					appState.getLoginId(), 
					question_id
					);
		}
	}
	
	public void cancel_watch(View view) {
		MyApp appState = ((MyApp) getApplicationContext());
		if (! appState.isLogin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "question_detail");
			startActivity(intent);
		} else {
			CancelFollowQuestionTask cancelfollowquestiontask = new CancelFollowQuestionTask(this);
			cancelfollowquestiontask.execute(
					appState.getLoginId(), 
					question_id
					);
			// Set right after the request starts, before its reply arrives. Nothing in this class
			// reads this flag.
			appState.setIsCancelFollowQuestion(true);
		}
	}
	/**
	 * answer, answered and draft all open ChangeAnswerActivity with qid after the same login
	 * check. answered adds type "answered", draft adds type "draft", and answer sends no type.
	 */
	public void answer(View view) {
		MyApp appState = ((MyApp) getApplicationContext());
		if (! appState.isLogin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "question_detail");
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ChangeAnswerActivity.class);
			intent.putExtra("qid", question_id);
			startActivity(intent);
		}
	}
	/**
	 * Opens the answer editor with type "answered", for a user whose isReply was 1.
	 */
	public void answered(View view) {
		MyApp appState = ((MyApp) getApplicationContext());
		if (! appState.isLogin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "question_detail");
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ChangeAnswerActivity.class);
			intent.putExtra("qid", question_id);
			intent.putExtra("type", "answered");
			startActivity(intent);
		}
	}
	/**
	 * Opens the answer editor with type "draft", for a user whose isReply was 2 or who just saved
	 * a draft.
	 */
	public void draft(View view) {
		MyApp appState = ((MyApp) getApplicationContext());
		if (! appState.isLogin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "question_detail");
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ChangeAnswerActivity.class);
			intent.putExtra("qid", question_id);
			intent.putExtra("type", "draft");
			startActivity(intent);
		}
	}
	/**
	 * manage and cancel_manage swap the top and bottom layouts, so exactly one of the two is
	 * visible after either call.
	 */
	public void manage(View view) {
		layout_top.setVisibility(View.GONE);
		layout_bottom.setVisibility(View.VISIBLE);
	}
	public void cancel_manage(View view) {
		layout_top.setVisibility(View.VISIBLE);
		layout_bottom.setVisibility(View.GONE);
	}
	/**
	 * Asks for confirmation first. Only the positive button sets the close flag and starts
	 * CloseQuestionTask. The negative listener is empty, so that button just closes the dialog.
	 */
	public void close_question(View view) {
		new AlertDialog.Builder(this)
	    .setTitle("确认关闭提问？")
	    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyApp appState = ((MyApp) getApplicationContext()); 
				// Set before the request is sent, whatever its outcome. Nothing in this class
				// reads it.
				appState.setIsCloseQuestion(true);
				CloseQuestionTask closequestiontask = new CloseQuestionTask();
				closequestiontask.execute(
						appState.getLoginId(), 
						question_id
						);
			}
	    })
	    .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
	    })
	    .show();
	}
	/**
	 * Opens the goods screen for this question. It is reached through the store icon that the
	 * detail task shows when hasGoods is true.
	 */
	public void store(View view) {
		Intent intent = new Intent(this, GoodsQuestionActivity.class);
		intent.putExtra("qid", question_id);
		intent.putExtra("source", "question_detail");
		startActivity(intent);
	}
	
	/**
	 * Loads the question's comments into the twelve latest-comment lists. It is started only when
	 * the answer list comes back empty. Its progress dialog uses the context passed on by
	 * GetQuestionAnswerTask.
	 */
	class GetQuestionCommentTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public GetQuestionCommentTask(Context context) {
			pdialog = new ProgressDialog(context,0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.QUESTION_COMMENT_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("qid", params[0]));
			
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					JSONArray latestCommentList = json.getJSONObject("result").getJSONArray("commentList");
					// The heading is shown only when there is at least one comment, and it is
					// hidden for an empty list.
					if (latestCommentList.length() > 0) {
						textview_latest_comment.setVisibility(View.VISIBLE);
					} else {
						textview_latest_comment.setVisibility(View.GONE);
					}
					
					// All twelve lists are cleared together before refilling, so their lengths
					// stay equal even after an error in an earlier load.
					latest_commentIdList.clear();
					latest_contentList.clear();
				    latest_userIdList.clear();
				    latest_headpicList.clear();
				    latest_userNameList.clear();
				    latest_userLevelList.clear();
				    latest_timeList.clear();
				    latest_isVoteList.clear();
				    latest_voteList.clear();
				    latest_commentReplyUserNameList.clear();
				    latest_commentReplyUserLevelList.clear();
				    latest_commentReplyContentList.clear();
					
					for (int i = 0; i < latestCommentList.length(); i ++) {
						JSONObject comment = (JSONObject)latestCommentList.get(i);
						JSONObject commentUser = comment.getJSONObject("user");
						
				        // The comment id and isVote are read as ints and stVote as a string,
				        // matching the element types of the lists.
				        latest_commentIdList.add(comment.getInt("id"));
						latest_contentList.add(comment.getString("content"));
					    latest_userIdList.add(commentUser.getString("id"));
					    latest_headpicList.add(commentUser.getString("headPic"));
					    latest_userNameList.add(commentUser.getString("userName"));
					    latest_userLevelList.add(commentUser.getInt("level"));
					    latest_timeList.add(comment.getString("addTimeStr"));
					    latest_isVoteList.add(comment.getInt("isVote"));
					    latest_voteList.add(comment.getString("stVote"));
					    
					    // isNull is true both when replyComment is absent and when it is JSON
					    // null. Either way, null goes into the three reply lists. For two comments
					    // where only the first has a reply, the reply content list becomes [that
					    // reply's content, null].
					    if (!comment.isNull("replyComment")) {
						    JSONObject replyComment = comment.getJSONObject("replyComment");
						    JSONObject replyCommentUser = replyComment.getJSONObject("user");
						    latest_commentReplyUserNameList.add(replyCommentUser.getString("userName"));
						    latest_commentReplyUserLevelList.add(replyCommentUser.getInt("level"));
						    latest_commentReplyContentList.add(replyComment.getString("content"));
					    } else {
					    	latest_commentReplyUserNameList.add(null);
					    	latest_commentReplyUserLevelList.add(null);
					    	latest_commentReplyContentList.add(null);
					    }
					    
					}
					// Same order as for answers: the adapter is notified first, then the list view
					// height utility runs.
					latestCommentAdapter.notifyDataSetChanged();
					Utils.setListViewHeightBasedOnChildren(question_latest_comment_list_view);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	/**
	 * Follows the question for the logged-in user. params must be the login id, then the question
	 * id. On status 0 it shows a success message and swaps follow for followed.
	 */
	class FollowQuestionTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public FollowQuestionTask(Context context) {
			pdialog = new ProgressDialog(context,0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.FOLLOW_QUESTION_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("qid", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					// Within status 1, errno 500 shows the not-logged-in message and every other
					// errno shows the system-error message. The fallback string's errno falls in
					// the second case.
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					Utils.showMsg(getApplicationContext(), "关注成功");
					// Only the two follow layouts change. The manage layout keeps its visibility.
					layout_watch.setVisibility(View.GONE);
					layout_watched.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	
	/**
	 * Reverses FollowQuestionTask with the same parameter order. On status 0 it swaps followed
	 * back to follow without showing a message.
	 */
	class CancelFollowQuestionTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		public CancelFollowQuestionTask(Context context) {
			pdialog = new ProgressDialog(context,0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CANCEL_FOLLOW_QUESTION_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("qid", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					layout_watch.setVisibility(View.VISIBLE);
					layout_watched.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	
	/**
	 * Closes the question on the server with no progress dialog. The question id is sent under id,
	 * after the login id. On status 0 it shows a message and finishes this screen.
	 */
	class CloseQuestionTask extends AsyncTask<String, Integer, String> {
		public CloseQuestionTask() {
		}
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CLOSE_QUESTION_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("id", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					// The same errno split as the follow tasks: 500 gives the not-logged-in
					// message and anything else gives the system-error message.
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					Utils.showMsg(getApplicationContext(), "提问已关闭");
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			
		}
	}
    
}

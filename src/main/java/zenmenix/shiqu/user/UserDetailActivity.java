/*
 * Shows another user's profile and a paged list of that user's answers, and lets the logged-in
 * user follow or unfollow them. onCreate reads the target id from the intent, binds the five
 * parallel lists to the adapter and starts two background tasks: one fills the profile header and
 * the other appends the first page of answers. Each scroll to the bottom loads the next page, and
 * onResume reloads from page 0 when the app-wide vote flag is set. The answer task reads and
 * writes the shared page and hasMore fields, so paging works only through these methods.
 */
package zenmenix.shiqu.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomMyAnswerListAdapter;
import zenmenix.shiqu.goods.GoodsStoreActivity;
import zenmenix.shiqu.home.BounceScrollView;
import zenmenix.shiqu.question.AnswerDetailActivity;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailActivity extends BaseActivity {

	private ListView user_answer_list_view;
	private CustomMyAnswerListAdapter adapter;
	
	/**
	 * The five lists are parallel: index i in each one describes the same answer. The adapter is
	 * built on these list objects, so they are only cleared and appended to, never replaced.
	 */
	private List<Integer> questionIdList = new ArrayList<Integer>();
	private List<Integer> answerIdList = new ArrayList<Integer>();
	private List<String> titleList = new ArrayList<String>();
	private List<String> voteList = new ArrayList<String>();
	private List<String> summaryList = new ArrayList<String>();
	
	private TextView no_user_answer;
	
	/**
	 * Zero-based page index sent to the server. loadMoreUserAnswer moves it forward before a
	 * request, and a failed load moves it back.
	 */
	private int page = 0;
	/**
	 * Turns false once a page returns fewer than count answers. After that, scrolling to the
	 * bottom starts no more requests until onResume resets it.
	 */
	private boolean hasMore = true;
	/**
	 * Page size sent as the count query parameter, and also the threshold for deciding that the
	 * last page has been reached.
	 */
	private int count = Utils.COUNT_PER_PAGE;
	
	private ImageView imageview_pic;
	private TextView textview_username;
	private TextView textview_introduce;
	private TextView textview_reputation;
	private LinearLayout layout_watch;
	private LinearLayout layout_watched;
	
 	/**
 	 * Id of the profile being viewed, taken from the intent extra "id". It is sent with every
 	 * profile, answer and follow request.
 	 */
 	private String user_id;
 	
 	private BounceScrollView bouncescrollview;
 	
 	private TextView textview_goods_store;
 	private LinearLayout layout_top;
 	private LinearLayout layout_bottom;
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		// The first load already shows a vote made before the screen opened, so onResume must not
		// load page 0 a second time for it.
		((MyApp)getApplicationContext()).setVoteAnswer(false);
		
		// With no network the method returns before any view is looked up or any task starts, so
		// the screen stays empty.
		if(!Utils.isNetworkConnected(this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			return;
		}
		
		bouncescrollview = (BounceScrollView)findViewById(R.id.bouncescrollview);
		bouncescrollview.setVisibility(View.VISIBLE);
		
		no_user_answer = (TextView)findViewById(R.id.no_user_answer);
		user_answer_list_view = (ListView)findViewById(R.id.user_answer_list_view);
		
		imageview_pic = (ImageView)findViewById(R.id.imageview_pic);
		textview_username = (TextView)findViewById(R.id.textview_username);
		textview_introduce = (TextView)findViewById(R.id.textview_introduce);
		textview_reputation = (TextView)findViewById(R.id.textview_reputation);
		layout_watch = (LinearLayout)findViewById(R.id.layout_watch);
		layout_watched = (LinearLayout)findViewById(R.id.layout_watched);
		
		layout_top = (LinearLayout)findViewById(R.id.layout_top);
		layout_bottom = (LinearLayout)findViewById(R.id.layout_bottom);
		textview_goods_store = (TextView)findViewById(R.id.textview_goods_store);
		
		user_id = getIntent().getStringExtra("id");
		
		MyApp appState = ((MyApp)getApplicationContext());
		
		// The adapter receives the login id and the same list objects that UserAnswerTask fills,
		// so a later notifyDataSetChanged is enough to show appended rows.
		adapter = new CustomMyAnswerListAdapter(
				getApplicationContext(), 
				appState.getLoginId(), 
				questionIdList, 
				answerIdList, 
				titleList, 
				voteList, 
				summaryList);
		user_answer_list_view.setAdapter(adapter);
		
		// The profile task and the first answer task run independently. Each shows its own
		// progress dialog, and they may finish in either order.
		UserDetailTask userdetailtask = new UserDetailTask(UserDetailActivity.this);
		userdetailtask.execute(new String[]{user_id, appState.getLoginId()});
		
		UserAnswerTask useranswertask = new UserAnswerTask(UserDetailActivity.this);
		
		useranswertask.execute(new String[]{user_id});
		
		user_answer_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(
						UserDetailActivity.this.getApplicationContext(), 
						AnswerDetailActivity.class);
				// The row position indexes answerIdList, so the lists must not change between
				// drawing the row and the click. The id is passed on as a string extra.
				intent.putExtra("id", String.valueOf(answerIdList.get(position)));
				startActivity(intent);
			}
		});
		
		bouncescrollview.setOnBorderListener(new BounceScrollView.OnBorderListener() {
			@Override
			public void onTop() {
				
			}
			
			@Override
			public void onBottom() {
				// Reaching the bottom of the bounce scroll view is the only trigger for paging.
				loadMoreUserAnswer();
			}
		});
	}
	
	/**
	 * Each call while hasMore is true advances page first, and the new task then reads that page
	 * value in the background. Once hasMore is false the call does nothing.
	 */
	public void loadMoreUserAnswer(){
		if(hasMore){
			page++;
			UserAnswerTask useranswertask = new UserAnswerTask(UserDetailActivity.this);
			useranswertask.execute(new String[]{user_id});
		}
	}
	
	/**
	 * Paired with MobclickAgent.onResume in onResume so the analytics library can time the screen.
	 */
	public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        
        MyApp appState = ((MyApp)getApplicationContext());
        /**
         * 在这里回答页面是用来接收赞成和反对完成后的回调函数
         */
        if(appState.isVoteAnswer()){
        	appState.setVoteAnswer(false);
        	questionIdList.clear();
    		answerIdList.clear();
    		titleList.clear();
    		voteList.clear();
    		summaryList.clear();
    		adapter.notifyDataSetChanged();
    		// 列表已清空，从第一页重新加载
    		page = 0;
    		hasMore = true;
        	UserAnswerTask useranswertask = new UserAnswerTask(UserDetailActivity.this);
			useranswertask.execute(new String[]{user_id});
        	
        }
	}
	
	public void cancel(View view){
		finish();
	}
	
	/**
	 * A user who is not logged in is sent to the login screen and no follow request is made.
	 * Otherwise the task posts the login id and the viewed user's id.
	 */
	public void watch(View view){
		MyApp appState = ((MyApp)getApplicationContext());
		if(!appState.isLogin()){
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("source", "question_detail");
			startActivity(i);
			return ;
		}
		FollowUserTask followusertask = new FollowUserTask(UserDetailActivity.this);
		followusertask.execute(new String[]{appState.getLoginId(), user_id});
	}
	
	public void cancel_watch(View view){
		MyApp appState = ((MyApp)getApplicationContext());
		if(!appState.isLogin()){
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("source", "question_detail");
			startActivity(i);
			return ;
		}
		CancelFollowUserTask cancelfollowusertask = new CancelFollowUserTask(UserDetailActivity.this);
		cancelfollowusertask.execute(new String[]{appState.getLoginId(), user_id});
		// This flag is set as soon as the request starts, whatever the server later answers.
		appState.setIsCancelFollowUser(true);
	}
	
	/**
	 * Loads the profile header. The request posts the viewed id and the login id, and the reply
	 * also says whether the login user already follows this profile.
	 */
	class UserDetailTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog pdialog;
		
		/**
		 * The progress dialog is shown when the task is constructed, so the task must be created
		 * on the UI thread. onPostExecute dismisses it.
		 */
		public UserDetailTask(Context context){
			pdialog = new ProgressDialog(context, 0) ;
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.USER_DETAIL_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("id", params[0]));
			httpParams.add(new BasicNameValuePair("loginId", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			
			// Any non-200 status or exception gives this fixed JSON. org.json accepts unquoted
			// keys, so onPostExecute parses it as status 1 and shows the error toast.
			return "{status:1, errno:1234}";// 网络异常或请求失败时统一返回status:1, errno:1234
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
				// A status other than 0 or 1 matches neither branch and leaves the header
				// untouched. A missing field throws and is only printed.
				if(json.getInt("status") == 1){
					Utils.showMsg(
						UserDetailActivity.this.getApplicationContext(), 
						"系统异常");
				}else if(json.getInt("status") == 0){
					
					JSONObject user = json.getJSONObject("result").getJSONObject("user");
					
					DownloadImageRoundCornerTask downloadimagetask = 
							new DownloadImageRoundCornerTask(imageview_pic);
					downloadimagetask.execute(user.getString("headPic"));
					
					textview_username.setText(user.getString("userName"));
					
					// Level 1 users get the blue name colour and, below, the follow controls.
					// Every other level gets the dark grey colour.
					if(user.getInt("level") == 1){
						textview_username.setTextColor(Color.parseColor("#FF4498DC"));
					}else{
						textview_username.setTextColor(Color.parseColor("#FF333333"));
					}
					
					// An empty introduction leaves whatever text the layout already shows.
					if(!user.getString("introduce").isEmpty()){
						textview_introduce.setText(user.getString("introduce"));
					}
					
					// Exactly one of the watch and watched layouts is visible, chosen by isFollow.
					// For any level other than 1 both are hidden, so those profiles cannot be
					// followed from here.
					if(user.getInt("level") == 1){
						if(user.getInt("isFollow") == 0){
				    		layout_watch.setVisibility(View.VISIBLE);
				    		layout_watched.setVisibility(View.GONE);
				    	}else{ // 已关注
				    		layout_watch.setVisibility(View.GONE);
				    		layout_watched.setVisibility(View.VISIBLE);
				    	}
						
						textview_reputation.setText(user.getString("reputation"));
					}else{
						layout_watch.setVisibility(View.GONE);
				    	layout_watched.setVisibility(View.GONE);
				    	
						textview_reputation.setText(user.getString("reputation"));
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/**
	 * Fetches one page of the viewed user's answers and appends it to the parallel lists.
	 */
	class UserAnswerTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog pdialog;
		
		public UserAnswerTask(Context context){
			pdialog = new ProgressDialog(context, 0) ;
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// page and count are read when the background work runs, not when the task is created.
			// They go in the query string, and the POST carries no body.
			HttpPost request = new HttpPost(Constants.USER_ANSWER_URL+"?page="+page+"&count="+count
					+"&uid="+params[0]);

			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			
			return "{status:1, errno:1234}";// 网络异常或请求失败时统一返回status:1, errno:1234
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
				if(json.getInt("status") == 1){
					Utils.showMsg(
							UserDetailActivity.this.getApplicationContext(), 
							"系统异常");
					// A failed load at the bottom gives its page back, so the next one asks for it again.
					if(page > 0){
						page--;
					}
				}else if(json.getInt("status") == 0){

					JSONArray jsonArray = json.getJSONObject("result").getJSONArray("answerList");
					// Example: with a page size of 10, a reply of 7 answers sets hasMore false,
					// and a later scroll to the bottom sends no request. A full page of 10 keeps
					// it true, even if no more answers exist.
					if(jsonArray.length() < count){
						hasMore = false;
					}
					
					// An empty first page shows the no-answer text. An empty later page appends
					// nothing.
					if(page == 0 && jsonArray.length() == 0){
						no_user_answer.setText(R.string.no_my_answer);
					}else{
						for(int i = 0; i < jsonArray.length(); i ++){
							JSONObject answer = (JSONObject)jsonArray.get(i);
							
							questionIdList.add(answer.getInt("qid"));
							answerIdList.add(answer.getInt("id"));
							
							titleList.add(answer.getString("questionTitle"));
							// Published answers show their vote count string, and drafts show a
							// fixed draft label in the same column.
							if(answer.getInt("draft") == 0){
								voteList.add(answer.getString("stVote"));
							}else{
								voteList.add("草稿");
							}
							summaryList.add(Utils.getPlainContent(answer.getString("summary")));
						}
						// The height helper is called after the adapter is notified, so it works
						// from the rows that now exist. The list sits inside the bounce scroll
						// view.
						adapter.notifyDataSetChanged();
						Utils.setListViewHeightBasedOnChildren(user_answer_list_view);
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/**
	 * Posts a follow request. On success it swaps the watch layout for the watched one.
	 */
	class FollowUserTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog pdialog;
		
		public FollowUserTask(Context context){
			pdialog = new ProgressDialog(context, 0) ;
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.FOLLOW_USER_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("uid", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			
			return "{status:1, errno:1234}";// 网络异常或请求失败时统一返回status:1, errno:1234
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
				if(json.getInt("status") == 1){
					// errno 500 gets the not-logged-in message. Every other error, including the
					// fixed 1234 fallback, gets the generic system-error message.
					if(json.getInt("errno") == 500){
						Utils.showMsg(
								UserDetailActivity.this.getApplicationContext(), 
								"用户未登录");
					}else{
						Utils.showMsg(
								UserDetailActivity.this.getApplicationContext(), 
								"系统异常");
					}
				}else if(json.getInt("status") == 0){
					
					Utils.showMsg(
							UserDetailActivity.this.getApplicationContext(), 
							"关注成功");
					
					layout_watch.setVisibility(View.GONE);
			    	layout_watched.setVisibility(View.VISIBLE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/**
	 * Posts an unfollow request. It uses the same error handling as FollowUserTask but shows no
	 * message on success.
	 */
	class CancelFollowUserTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog pdialog;
		
		public CancelFollowUserTask(Context context){
			pdialog = new ProgressDialog(context, 0) ;
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.CANCEL_FOLLOW_USER_URL);
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("uid", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			
			return "{status:1, errno:1234}";// 网络异常或请求失败时统一返回status:1, errno:1234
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
				if(json.getInt("status") == 1){
					if(json.getInt("errno") == 500){
						Utils.showMsg(
								UserDetailActivity.this.getApplicationContext(), 
								"用户未登录");
					}else{
						Utils.showMsg(
								UserDetailActivity.this.getApplicationContext(), 
								"系统异常");
					}
				}else if(json.getInt("status") == 0){
					
					// On success the layouts swap back so the user can follow again.
					layout_watch.setVisibility(View.VISIBLE);
					layout_watched.setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/**
	 * Switches the header from the top layout to the bottom layout and shows the goods-store link.
	 * hideShengwang reverses exactly these three visibility changes.
	 */
	public void showShengwang(View view){
		layout_top.setVisibility(View.GONE);
		layout_bottom.setVisibility(View.VISIBLE);
		
		textview_goods_store.setVisibility(View.VISIBLE);
	}
	
	public void hideShengwang(View view){
		layout_top.setVisibility(View.VISIBLE);
		layout_bottom.setVisibility(View.GONE);
		
		textview_goods_store.setVisibility(View.GONE);
	}
	
	/**
	 * Restores the top layout before opening GoodsStoreActivity, so returning to this screen shows
	 * the default header.
	 */
	public void shengwang_store(View view){
		layout_top.setVisibility(View.VISIBLE);
		layout_bottom.setVisibility(View.GONE);
		textview_goods_store.setVisibility(View.GONE);
		Intent i = new Intent(this, GoodsStoreActivity.class);
		startActivity(i);
	}
}

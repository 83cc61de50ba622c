/*
 * Shows two question lists, elite and latest, inside a pull-to-refresh scroll view, and lets the
 * user start a new question. onCreate binds one adapter per list and starts the first
 * QuestionPoolTask with a progress dialog, and each pull from the end calls loadMoreQuestionPool,
 * which advances page and starts a task without a dialog. Each response carries both arrays;
 * onPostExecute appends every item to the matching group of parallel lists, notifies that group's
 * adapter and resizes its ListView. The page and hasMore fields are shared by the activity and its
 * tasks, and one request pages both lists together.
 */
package zenmenix.shiqu.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomQuestionPoolListAdapter;
import zenmenix.shiqu.question.NewQuestionActivity;
import zenmenix.shiqu.question.QuestionDetailActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionPoolActivity extends BaseActivity {
	/**
	 * Holds a PullToRefreshScrollView, not a list view; its pull-up gesture drives paging for both
	 * lists at once.
	 */
	private PullToRefreshScrollView pullToRefreshListView;
	private CustomQuestionPoolListAdapter eliteQuestionAdapter;
	private CustomQuestionPoolListAdapter latestQuestionAdapter;
	private ListView elite_question_list_view;
	private ListView latest_question_list_view;
	private TextView textview_elite_question;
	private TextView textview_latest_question;
	
	/**
	 * Parallel data for the elite list: index i in each of these eleven lists describes the same
	 * question, so every item adds one entry to each.
	 */
	private List<String> eliteQuestionIdList = new ArrayList<String>();
	private List<String> eliteQuestionTitleList = new ArrayList<String>();
	private List<String> eliteQuestionVoteCountList = new ArrayList<String>();
	private List<Integer> eliteQuestionIsVoteList = new ArrayList<Integer>();
	private List<String> eliteQuestionAnswerCountList = new ArrayList<String>();
	private List<String> eliteQuestionCommentCountList = new ArrayList<String>();
	private List<String> eliteQuestionUserIdList = new ArrayList<String>();
	private List<String> eliteQuestionUserHeadPicList = new ArrayList<String>();
	private List<String> eliteQuestionUserNameList = new ArrayList<String>();
	private List<Integer> eliteQuestionUserLeveList = new ArrayList<Integer>();
	private List<String> eliteQuestionUserIntroduceList = new ArrayList<String>();
	
	/**
	 * Same eleven-list layout for the latest list, filled from the questionList array of each
	 * response.
	 */
	private List<String> latestQuestionIdList = new ArrayList<String>();
	private List<String> latestQuestionTitleList = new ArrayList<String>();
	private List<String> latestQuestionVoteCountList = new ArrayList<String>();
	private List<Integer> latestQuestionIsVoteList = new ArrayList<Integer>();
	private List<String> latestQuestionAnswerCountList = new ArrayList<String>();
	private List<String> latestQuestionCommentCountList = new ArrayList<String>();
	private List<String> latestQuestionUserIdList = new ArrayList<String>();
	private List<String> latestQuestionUserHeadPicList = new ArrayList<String>();
	private List<String> latestQuestionUserNameList = new ArrayList<String>();
	private List<Integer> latestQuestionUserLeveList = new ArrayList<Integer>();
	private List<String> latestQuestionUserIntroduceList = new ArrayList<String>();

	private int page = 0;
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_pool);

		// With no network the method returns before any view, adapter, listener or request is set
		// up.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			return;
		}
		
		elite_question_list_view = (ListView) findViewById(R.id.elite_question_list_view);
		latest_question_list_view = (ListView) findViewById(R.id.latest_question_list_view);
		
		textview_elite_question = (TextView)findViewById(R.id.textview_elite_question);
		// Both section headings are made visible before any data arrives.
		textview_elite_question.setVisibility(View.VISIBLE);
		
		textview_latest_question = (TextView)findViewById(R.id.textview_latest_question);
		textview_latest_question.setVisibility(View.VISIBLE);
		
		MyApp appState = (MyApp) getApplicationContext();
		eliteQuestionAdapter = new CustomQuestionPoolListAdapter(getApplicationContext(), appState.getLoginId(), eliteQuestionIdList, eliteQuestionTitleList,
				eliteQuestionVoteCountList, eliteQuestionIsVoteList, eliteQuestionAnswerCountList, eliteQuestionCommentCountList, 
				eliteQuestionUserIdList, eliteQuestionUserHeadPicList, eliteQuestionUserNameList, eliteQuestionUserLeveList, eliteQuestionUserIntroduceList);
		elite_question_list_view.setAdapter(eliteQuestionAdapter);
		latestQuestionAdapter = new CustomQuestionPoolListAdapter(getApplicationContext(), appState.getLoginId(), latestQuestionIdList, latestQuestionTitleList,
				latestQuestionVoteCountList, latestQuestionIsVoteList, latestQuestionAnswerCountList, latestQuestionCommentCountList,
				latestQuestionUserIdList, latestQuestionUserHeadPicList, latestQuestionUserNameList, latestQuestionUserLeveList, latestQuestionUserIntroduceList);
		latest_question_list_view.setAdapter(latestQuestionAdapter);

		pullToRefreshListView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_listview);
		// Only pull-from-end is enabled, so paging comes from pull-up; the pull-down callback just
		// stops the indicator.
		pullToRefreshListView.setMode(Mode.PULL_FROM_END);
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshListView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMoreQuestionPool();
			}
		});

		// The first load passes true so a progress dialog is shown, and it requests page 0.
		QuestionPoolTask questionpooltask = new QuestionPoolTask(this, true);
		questionpooltask.execute(new String[] { appState.getLoginId() });

		elite_question_list_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), QuestionDetailActivity.class);
				// These are plain ListViews, so position indexes the id list directly: position 0
				// opens eliteQuestionIdList.get(0).
				intent.putExtra("id", eliteQuestionIdList.get(position));
				startActivity(intent);
			}
		});
		
		latest_question_list_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), QuestionDetailActivity.class);
				intent.putExtra("id", latestQuestionIdList.get(position));
				startActivity(intent);
			}
		});
	}

	/**
	 * page is incremented on the UI thread before the task starts, and doInBackground reads the
	 * field when it runs, so the first pull-up requests page 1.
	 */
	public void loadMoreQuestionPool() {
		if (hasMore) {
			page++;
			MyApp appState = (MyApp) getApplicationContext();
			QuestionPoolTask questionpooltask = new QuestionPoolTask(this, false);
			questionpooltask.execute(new String[] { appState.getLoginId() });
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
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

	public void cancel(View view) {
		finish();
	}

	/**
	 * Logged-in users go straight to NewQuestionActivity; others are sent to LoginActivity with a
	 * source extra naming this screen.
	 */
	public void newQuestionPage(View view) {
		MyApp appState = (MyApp) getApplicationContext();

		if (appState.isLogin()) {
			Intent intent = new Intent(this, NewQuestionActivity.class);
			this.startActivity(intent);
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "question_pool");
			this.startActivity(intent);
		}
	}

	class QuestionPoolTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog = null;

		/**
		 * Only a first load creates a dialog, so a null pdialog later marks the task as a
		 * load-more.
		 */
		public QuestionPoolTask(Context context, boolean firstLoad) {
			if (firstLoad) {
				pdialog = new ProgressDialog(context, 0);
				pdialog.setMessage("加载中");
				pdialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Same query shape as the first load: the shared page and count fields plus the login
			// id passed as params[0].
			HttpGet request = new HttpGet(Constants.QUESTION_POOL_URL + "?page=" + page + "&count=" + count + "&loginId=" + params[0]);

			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}

			// A non-200 reply or any exception yields this fallback body, whose status 1 sends
			// onPostExecute into the failure branch.
			return "{status:1, errno:1234}";
		}

		// 可以显示下载进度
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only while the activity is not destroyed, since it was
			// created with the activity as its context.
			if (pdialog != null && !isDestroyed()) {
				pdialog.dismiss();
			}

			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
					pullToRefreshListView.onRefreshComplete();
					// A failed load-more gives its page back, so the next pull asks for it again.
					if (pdialog == null) {
						// Example: a pull-up that moved page from 0 to 1 sets it back to 0 here,
						// so the next pull-up asks for page 1 again.
						page--;
					}
				}
				else if (json.getInt("status") == 0) {
					JSONArray eliteQuestionList = json.getJSONObject("result").getJSONArray("elite");
					JSONArray latestQuestionList = json.getJSONObject("result").getJSONArray("questionList");

					// The two arrays are counted together against one page size: with a count of
					// 10, 3 elite plus 6 latest items gives 9, which clears hasMore, while 4 plus
					// 6 keeps it.
					if (eliteQuestionList.length() + latestQuestionList.length() < count) {
						hasMore = false;
					}

					// Elite items are appended to the existing elite rows, so each page adds to
					// the list already shown.
					for (int i = 0; i < eliteQuestionList.length(); ++i) {
						JSONObject e = (JSONObject) eliteQuestionList.get(i);
						JSONObject u = e.getJSONObject("user");

						eliteQuestionIdList.add(e.getString("id"));
						eliteQuestionTitleList.add(e.getString("title"));
						eliteQuestionVoteCountList.add(e.getString("stVote"));
						eliteQuestionIsVoteList.add(e.getInt("isVote"));
						eliteQuestionAnswerCountList.add(e.getString("stAnswer"));
						eliteQuestionCommentCountList.add(e.getString("stComment"));
						eliteQuestionUserIdList.add(u.getString("id"));
						eliteQuestionUserHeadPicList.add(u.getString("headPic"));
						eliteQuestionUserNameList.add(u.getString("userName"));
						eliteQuestionUserLeveList.add(u.getInt("level"));
						
						String introduce = u.getString("introduce");
						// A non-empty introduce is stored with a leading full-width comma, while
						// an empty one stays empty so no separator is stored on its own.
						if (introduce.isEmpty()) {
							eliteQuestionUserIntroduceList.add("");
						} else {
							eliteQuestionUserIntroduceList.add("，" + introduce);
						}
					}

					eliteQuestionAdapter.notifyDataSetChanged();	
					// Runs after notifyDataSetChanged so the resize sees the rows just appended.
					Utils.setListViewHeightBasedOnChildren(elite_question_list_view);
					
					// Latest items go through the same mapping as elite ones, into their own lists
					// and adapter.
					for (int i = 0; i < latestQuestionList.length(); ++i) {
						JSONObject e = (JSONObject) latestQuestionList.get(i);
						JSONObject u = e.getJSONObject("user");

						latestQuestionIdList.add(e.getString("id"));
						latestQuestionTitleList.add(e.getString("title"));
						latestQuestionVoteCountList.add(e.getString("stVote"));
						latestQuestionIsVoteList.add(e.getInt("isVote"));
						latestQuestionAnswerCountList.add(e.getString("stAnswer"));
						latestQuestionCommentCountList.add(e.getString("stComment"));	
						
						latestQuestionUserIdList.add(u.getString("id"));
						latestQuestionUserHeadPicList.add(u.getString("headPic"));
						latestQuestionUserNameList.add(u.getString("userName"));
						latestQuestionUserLeveList.add(u.getInt("level"));
						
						String introduce = u.getString("introduce");
						// Same rule as the elite list: an empty introduce stays empty, any other
						// gets the comma prefix.
						if (introduce.isEmpty()) {
							latestQuestionUserIntroduceList.add("");
						} else {
							latestQuestionUserIntroduceList.add("，" + introduce);
						}
					}

					latestQuestionAdapter.notifyDataSetChanged();
					
					pullToRefreshListView.onRefreshComplete();
					
					// Only the latest list is resized here; the elite list was resized right after
					// its own notify.
					Utils.setListViewHeightBasedOnChildren(latest_question_list_view);
				}
			} catch (Exception e) {
				// Malformed JSON or a missing key ends up here; the indicator is stopped but page
				// is not rolled back.
				e.printStackTrace();
				pullToRefreshListView.onRefreshComplete();
			}
		}
	}
}

/*
 * Shows the signed-in user's followed questions as a paged list that grows by pulling up, and
 * opens a question's detail screen on tap. onCreate sets up the list and starts the load of page
 * 0. Each pull-up advances page and runs MyWatchQuestionTask, whose onPostExecute appends the
 * parsed rows to five parallel lists that share one index per question. The activity and the task
 * share page, hasMore and those lists, and onResume resets them and reloads from page 0 when
 * app-wide flags are set.
 */
package zenmenix.shiqu.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomMyWatchQuestionListAdapter;
import zenmenix.shiqu.question.QuestionDetailActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchQuestionActivity extends BaseActivity {
	private PullToRefreshListView pullToRefreshListView;
	private CustomMyWatchQuestionListAdapter adapter;
	private TextView no_my_watch_question;
	/**
	 * Parallel lists: index i in each one describes the same question; idList is the only one not
	 * given to the adapter, and it is used to open the detail screen.
	 */
	private List<String> idList = new ArrayList<String>();
	private List<String> picList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private List<String> answerCountList = new ArrayList<String>();
	private List<String> recommendCountList = new ArrayList<String>();
	/**
	 * Zero-based page of the latest request; doInBackground reads it when it runs, so it must be
	 * set before execute is called.
	 */
	private int page = 0;
	/**
	 * Cleared once a page comes back shorter than count; after that, loadMoreMyWatchQuestion only
	 * ends the pull indicator.
	 */
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_watch_question);
		// The first load already leaves out a question dropped or closed before the screen opened,
		// so onResume must not load page 0 a second time for it.
		((MyApp) getApplicationContext()).setIsCancelFollowQuestion(false);
		((MyApp) getApplicationContext()).setIsCloseQuestion(false);

		// Without a network the list and adapter are never set up and no load starts; only a
		// message is shown.
		if (!Utils.isNetworkConnected(MyWatchQuestionActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(
					R.string.no_network));
		} else {
			pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
			// BOTH enables pull-down and pull-up. Pull-down only ends its own indicator, while
			// pull-up loads the next page.
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							pullToRefreshListView.onRefreshComplete();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							loadMoreMyWatchQuestion();
						}

					});

			ListView my_watch_question_list_view = pullToRefreshListView
					.getRefreshableView();
			no_my_watch_question = (TextView) findViewById(R.id.no_my_watch_question);
			// The adapter gets the same list objects that onPostExecute appends to and onResume
			// clears; they are changed in place, never reassigned, and each change is followed by
			// notifyDataSetChanged.
			adapter = new CustomMyWatchQuestionListAdapter(
					getApplicationContext(), picList, titleList,
					answerCountList, recommendCountList);
			my_watch_question_list_view.setAdapter(adapter);

			MyApp appState = ((MyApp) getApplicationContext());
			// Passing true makes the task show a loading dialog; only this first load passes it.
			MyWatchQuestionTask mywatchquestiontask = new MyWatchQuestionTask(
					this, true);
			mywatchquestiontask.execute(appState.getLoginId());

			my_watch_question_list_view
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent(getApplicationContext(),
									QuestionDetailActivity.class);
							// Positions run one ahead of idList, so a tap at position 1 opens
							// idList.get(0).
							intent.putExtra("id", idList.get(position - 1));
							startActivity(intent);
						}
					});
		}

	}

	public void loadMoreMyWatchQuestion() {
		if (hasMore) {
			// Advances page before the task reads it, so after page 0 has loaded, the first
			// pull-up requests page=1.
			page++;

			MyApp appState = ((MyApp) getApplicationContext());
			MyWatchQuestionTask mywatchquestiontask = new MyWatchQuestionTask(
					this, false);
			mywatchquestiontask.execute(appState.getLoginId());
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Fetches one page as a JSON string off the UI thread, then merges it into the activity's
	 * lists on the UI thread.
	 */
	class MyWatchQuestionTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public MyWatchQuestionTask(Context context, boolean firstLoad) {
			if (firstLoad) {
				pdialog = new ProgressDialog(context, 0);
				pdialog.setMessage("加载中");
				pdialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// page and count are read from the activity when the background work runs; the login
			// id comes in as the first execute argument.
			HttpGet request = new HttpGet(Constants.MY_WATCH_QUESTION_URL
					+ "?page=" + page + "&count=" + count + "&loginId="
					+ params[0]);
			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// A non-200 status or any exception falls through to this failure body, which org.json
			// parses despite the unquoted keys. Its errno is not 500, so the general error message
			// is shown.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a first-load task has a dialog, so pdialog is null for pull-up and resume
			// loads.
			if (null != pdialog) {
				pdialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) { // 失败
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
					// A failed pull-up gives its page back, so the next pull-up asks for it again.
					if (page > 0) {
						page--;
					}
					pullToRefreshListView.onRefreshComplete();
				} else if (json.getInt("status") == 0) { // 成功
					JSONArray questionList = json.getJSONObject("result")
							.getJSONArray("questionList");
					// A short page marks the end: if count were 10, a reply of 7 items sets
					// hasMore to false, and later pull-ups stop at once.
					if (questionList.length() < count) {
						hasMore = false;
					}
					// An empty first page hides the list and shows the empty-state text instead;
					// an empty later page just appends nothing.
					if(page == 0 && questionList.length() == 0) {
						pullToRefreshListView.setVisibility(View.GONE);
						no_my_watch_question
							.setText(R.string.no_my_watch_question);
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					} else {
						for (int i = 0; i < questionList.length(); i++) {
							JSONObject question = (JSONObject) questionList.get(i);
							idList.add(question.getString("id"));
							picList.add(question.getString("pic"));
							titleList.add(question.getString("title"));
							// Both counts are stored as strings already formatted for display.
							answerCountList.add(question.getString("stAnswer") + "个答案");
							recommendCountList.add(" • " + question.getString("stGoodAnswer") + "个推荐");
						}
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					}
				}
			} catch (Exception e) {
				// Parse errors and missing keys land here. Rows appended before the error stay in
				// the lists, and the refresh indicator is still ended.
				e.printStackTrace();
				pullToRefreshListView.onRefreshComplete();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to Umeng analytics, paired with the call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		MyApp appState = ((MyApp) getApplicationContext());
		// Flags set elsewhere ask for a full reload. Each flag is cleared first so it triggers
		// only once, and both are cleared by the first so that one reload serves both.
		if (appState.isCancelFollowQuestion()) {
			appState.setIsCancelFollowQuestion(false);
			appState.setIsCloseQuestion(false);
			// The lists are emptied and the adapter is notified before the reload, so the old rows
			// are gone even if the reload fails.
			idList.clear();
			picList.clear();
			titleList.clear();
			answerCountList.clear();
			recommendCountList.clear();
			adapter.notifyDataSetChanged();
			// reload from the first page
			page = 0;
			hasMore = true;
			// Passes false, so a reload on returning to this screen shows no dialog.
			MyWatchQuestionTask mywatchquestiontask = new MyWatchQuestionTask(
					this, false);
			mywatchquestiontask.execute(appState.getLoginId());
		} else if (appState.isCloseQuestion()) {
			appState.setIsCloseQuestion(false);
			idList.clear();
			picList.clear();
			titleList.clear();
			answerCountList.clear();
			recommendCountList.clear();
			adapter.notifyDataSetChanged();
			// reload from the first page
			page = 0;
			hasMore = true;
			MyWatchQuestionTask mywatchquestiontask = new MyWatchQuestionTask(
					this, false);
			mywatchquestiontask.execute(appState.getLoginId());
		}
	}

	public void cancel (View view) {
		// Closes this screen; the View parameter lets it serve as a click handler.
		finish();
	}
}

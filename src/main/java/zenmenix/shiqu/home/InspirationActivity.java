/*
 * Shows a paged list of comments on questions, where each row combines the comment text, its
 * question title, author details and vote state. onCreate wires the list and adapter and starts
 * the first InspirationTask with a progress dialog, and each pull-up calls loadMoreInspiration,
 * which advances page and starts a task without a dialog. The task fetches one page on a
 * background thread, and onPostExecute parses it on the UI thread, appending each item to every
 * parallel list at the same index before notifying the adapter. The page and hasMore fields are
 * shared by the activity and its tasks.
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

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomInspirationListAdapter;
import zenmenix.shiqu.question.QuestionCommentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InspirationActivity extends BaseActivity {
	private PullToRefreshListView pullToRefreshListView;
	private CustomInspirationListAdapter adapter;
	/**
	 * Parallel row data: index i in each of these eleven lists describes the same row, so every
	 * item must add one entry to each list.
	 */
	private List<String> questionIdList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private List<Integer> commentIdList = new ArrayList<Integer>();
	private List<String> contentList = new ArrayList<String>();
	private List<String> userIdList = new ArrayList<String>();
	private List<String> headpicList = new ArrayList<String>();
	private List<String> userNameList = new ArrayList<String>();
	private List<Integer> userLevelList = new ArrayList<Integer>();
	private List<String> addtimeList = new ArrayList<String>();
	private List<Integer> isVoteList = new ArrayList<Integer>();
	private List<String> voteList = new ArrayList<String>();

	/**
	 * Starts at 0 and is incremented before each load-more request, and decremented again when
	 * that request fails. The background task reads it when it runs.
	 */
	private int page = 0;
	/**
	 * Cleared once a page returns fewer than count items; after that a pull-up only ends the
	 * refresh indicator.
	 */
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspiration);

		// With no network the method returns before the list, adapter, listeners and first request
		// are set up.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			return;
		}

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshListView.setMode(Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

				// Pull-down does not reload anything; it only stops the indicator the gesture
				// started.
				pullToRefreshListView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMoreInspiration();
			}
		});
		ListView inpiration_list_view = pullToRefreshListView.getRefreshableView();

		MyApp appState = (MyApp) getApplicationContext();
		adapter = new CustomInspirationListAdapter(getApplicationContext(), appState.getLoginId(), questionIdList, titleList,
				commentIdList, contentList, userIdList, headpicList, userNameList, userLevelList, addtimeList, isVoteList, voteList);
		inpiration_list_view.setAdapter(adapter);

		// The first load passes true so a progress dialog is shown, and it requests page 0.
		InspirationTask inspirationtask = new InspirationTask(this, true);
		inspirationtask.execute(new String[] { appState.getLoginId() });

		inpiration_list_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), QuestionCommentActivity.class);
				// Position is shifted down by one before indexing, so position 1 opens
				// questionIdList.get(0).
				intent.putExtra("id", questionIdList.get(position - 1));
				startActivity(intent);
			}
		});
	}

	/**
	 * page is incremented on the UI thread before the task starts, and doInBackground reads the
	 * field when it runs, so the first pull-up requests page 1.
	 */
	public void loadMoreInspiration() {
		if (hasMore) {
			page++;
			MyApp appState = (MyApp) getApplicationContext();
			InspirationTask inspirationtask = new InspirationTask(this, false);
			inspirationtask.execute(new String[] { appState.getLoginId() });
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

	class InspirationTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog = null;

		/**
		 * Only a first load creates a dialog, so a null pdialog later marks the task as a
		 * load-more.
		 */
		public InspirationTask(Context context, boolean firstLoad) {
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
			// The query is built from the shared page and count fields plus the login id passed as
			// params[0].
			HttpGet request = new HttpGet(Constants.INSPIRATION_URL + "?page=" + page + "&count=" + count + "&loginId=" + params[0]);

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
						// so the next pull-up requests page 1 again.
						page--;
					}
				}
				else if (json.getInt("status") == 0) {
					JSONArray inspirationList = json.getJSONObject("result").getJSONArray("inspirationList");

					// A short page ends paging: with a count of 10, a page of 7 items clears
					// hasMore, while a full page of 10 keeps it set.
					if (inspirationList.length() < count) {
						hasMore = false;
					}

					for (int i = 0; i < inspirationList.length(); ++i) {
						JSONObject e = (JSONObject) inspirationList.get(i);
						JSONObject u = e.getJSONObject("user");

						questionIdList.add(e.getString("qid"));
						// The question title is stored with a fixed leading label and wrapped in
						// Chinese quotation marks.
						titleList.add("评“" + e.getString("questionTitle") + "”");
						commentIdList.add(e.getInt("id"));
						contentList.add(e.getString("content"));
						userIdList.add(u.getString("id"));
						headpicList.add(u.getString("headPic"));
						userNameList.add(u.getString("userName"));
						userLevelList.add(u.getInt("level"));
						addtimeList.add(e.getString("addTimeStr"));
						isVoteList.add(e.getInt("isVote"));
						voteList.add(e.getString("stVote"));
					}

					// Called once after the whole page is appended, not per item.
					adapter.notifyDataSetChanged();

					pullToRefreshListView.onRefreshComplete();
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

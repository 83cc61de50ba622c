/*
 * Shows the logged-in user's favorite answers as a paged list. An AsyncTask posts the page number,
 * page size and login id, then on the UI thread appends each returned answer to four parallel
 * lists that back the adapter and the click handler. Page 0 loads when the screen opens. Each
 * pull-up raises the page field and loads the next page until a short page sets hasMore to false;
 * pull-down only ends the refresh animation. The task reads the outer page and count fields when
 * it runs, so page must be set before execute.
 */
package zenmenix.shiqu.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomMyFavoriteAnswerListAdapter;
import zenmenix.shiqu.question.AnswerDetailActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavoriteAnswerActivity extends BaseActivity {
	private PullToRefreshListView pullToRefreshListView;
	private TextView no_my_favorite_answer;
	private CustomMyFavoriteAnswerListAdapter adapter;
	/**
	 * One entry per answer is added to each of these four lists in the same pass, so index i
	 * describes the same answer in all of them; idList is not given to the adapter and serves only
	 * the click handler.
	 */
	private List<String> idList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private List<String> userList = new ArrayList<String>();
	private List<String> summaryList = new ArrayList<String>();
	private int page = 0; // 查询页码
	private boolean hasMore = true; // 是否还有更多数据
	private int count = Utils.COUNT_PER_PAGE; // 每页条数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing the flag here means only a later change to it makes onResume rebuild the list.
		this.setContentView(R.layout.activity_my_favorite_answer);
		// The first load already leaves out an answer dropped before the screen opened, so onResume
		// must not load page 0 a second time for it.
		((MyApp) getApplicationContext()).setIsCancelFollowAnswer(false);

		// Without a network only a message is shown; the list, adapter and task are never set up,
		// so the screen stays empty.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		} else {
			pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
			// BOTH lets the user pull from either end, but pull-down does not reload, it only
			// closes the refresh header.
			pullToRefreshListView.setMode(Mode.BOTH);
			pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					pullToRefreshListView.onRefreshComplete();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					loadMoreMyFavoriteAnswer();
				}
			});
			ListView my_favorite_answer_list_view = pullToRefreshListView.getRefreshableView();
			no_my_favorite_answer = (TextView) findViewById(R.id.no_my_favorite_answer);
			adapter = new CustomMyFavoriteAnswerListAdapter(getApplicationContext(), titleList, userList, summaryList);
			my_favorite_answer_list_view.setAdapter(adapter);

			MyApp appState = ((MyApp) getApplicationContext());

			// true makes the task show a progress dialog; page is still 0 here, so this request
			// asks for the first page.
			MyFavoriteAnswerTask myfavoriteanswertask = new MyFavoriteAnswerTask(this, true);
			myfavoriteanswertask.execute(appState.getLoginId());

			// setup click
			my_favorite_answer_list_view.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					Intent intent = new Intent(getApplicationContext(), AnswerDetailActivity.class);
					// The code maps list position 1 to idList index 0; e.g. the third row,
					// position 3, opens the answer at idList.get(2).
					intent.putExtra("id", idList.get(position - 1));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Called on pull-up. The page is raised before the task starts because doInBackground builds
	 * the URL from this field; once hasMore is false no request goes out and the pull just ends.
	 */
	public void loadMoreMyFavoriteAnswer() {
		if (hasMore) { // 加载数据
			page++;

			MyApp appState = ((MyApp) getApplicationContext());
			MyFavoriteAnswerTask myfavoriteanswertask = new MyFavoriteAnswerTask(this, false);
			myfavoriteanswertask.execute(appState.getLoginId());
		} else { // 完成刷新
			pullToRefreshListView.onRefreshComplete();
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		MyApp appState = ((MyApp) getApplicationContext());
		// When the flag is set, the favorites are rebuilt from scratch: the flag is cleared first
		// so the rebuild happens once, the lists are emptied and the adapter told before page 0
		// comes back, and paging returns to page 0 with hasMore true.
		if (appState.isCancelFollowAnswer()) {
			appState.setIsCancelFollowAnswer(false);
			idList.clear();
			titleList.clear();
			userList.clear();
			summaryList.clear();
			adapter.notifyDataSetChanged();
			page = 0;
			hasMore = true;

			MyFavoriteAnswerTask myfavoriteanswertask = new MyFavoriteAnswerTask(this, false);
			myfavoriteanswertask.execute(appState.getLoginId());
		}
	}

	// The cancel button
	public void cancel(View view) {
		finish();
	}

	/**
	 * 我收藏的回复列表
	 */
	class MyFavoriteAnswerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public MyFavoriteAnswerTask(Context context, boolean firstLoad) {
			if (firstLoad) {
				pdialog = new ProgressDialog(context, 0);
				pdialog.setMessage("加载中");
				pdialog.show();
			}
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// All parameters travel in the query string and the POST has no body; params[0] is the
			// login id passed to execute.
			HttpPost request = new HttpPost(Constants.MY_FAVORITE_ANSWER_URL + "?page=" + page + "&count=" + count + "&loginId=" + params[0]);
			try {
				HttpResponse response = new DefaultHttpClient().execute(request); // 发出请求并等待响应
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 如果状态码为200,就是正常返回
					String result = EntityUtils.toString(response.getEntity());
					return result;
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// A non-200 reply or an exception ends here with a status 1 reply whose errno is not
			// 500, so onPostExecute shows the general error message.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a first-load task has a dialog; pull-up and resume tasks leave it null.
			if (pdialog != null) {
				pdialog.dismiss();
			}

			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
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
				} else if (json.getInt("status") == 0) {
					JSONArray answerList = json.getJSONObject("result").getJSONArray("answerList");
					// A page shorter than count is taken as the last one: a full page keeps
					// hasMore true, while a page with fewer items, zero included, stops later
					// pull-ups from sending requests.
					if (answerList.length() < count) {
						hasMore = false;
					}

					// An empty first page hides the list and shows the empty-state text; an empty
					// later page just adds nothing in the loop below.
					if (page == 0 && answerList.length() == 0) {
						pullToRefreshListView.setVisibility(View.GONE);
						no_my_favorite_answer.setText(R.string.no_my_favorite_answer);
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					} else {
						for (int i = 0; i < answerList.length(); i++) {
							JSONObject answer = (JSONObject) answerList.get(i);

							idList.add(answer.getString("id"));
							titleList.add(answer.getString("questionTitle"));
							userList.add(answer.getJSONObject("user").getString("userName"));
							summaryList.add(Utils.getPlainContent(answer.getString("summary")));
						}

						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				pullToRefreshListView.onRefreshComplete();
			}
		}
	}
}

/*
 * Shows the logged-in user's answers as a paged pull-to-refresh list. Five parallel lists, one
 * entry per answer in each, feed CustomMyAnswerListAdapter, and MyAnswerTask appends one page of
 * server results to them. The page and hasMore fields are shared between the activity and the
 * task: a pull-up raises page before its request, a failure lowers it again, and a short page
 * stops further paging. onResume reloads from page 0 when flags in MyApp say an answer, draft or
 * vote changed elsewhere.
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
import zenmenix.shiqu.adapter.CustomMyAnswerListAdapter;
import zenmenix.shiqu.question.AnswerDetailActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class MyAnswerActivity extends BaseActivity {

	private PullToRefreshListView pullToRefreshListView;
	private CustomMyAnswerListAdapter adapter;
	private TextView no_my_answer;
	/**
	 * Index i of each of these five lists refers to the same answer, so entries are only ever
	 * added together in onPostExecute and cleared together in onResume.
	 */
	private List<Integer> questionIdList = new ArrayList<Integer>();
	private List<Integer> answerIdList = new ArrayList<Integer>();
	private List<String> titleList = new ArrayList<String>();
	private List<String> voteList = new ArrayList<String>();
	private List<String> summaryList = new ArrayList<String>();
	/**
	 * Zero-based page index sent to the server and read by the task when its request is built.
	 */
	private int page = 0;
	/**
	 * Becomes false once a page returns fewer than count answers; onResume sets it back to true
	 * when reloading.
	 */
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_answer);
		// The first load already shows an answer, draft or vote made before the screen opened, so
		// onResume must not load page 0 a second time for it.
		((MyApp) getApplicationContext()).setAddAnswer(false);
		((MyApp) getApplicationContext()).setAddDraft(false);
		((MyApp) getApplicationContext()).setVoteAnswer(false);
		// The list, empty-text view, adapter and first load are set up only when a network is
		// present at creation.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(this.getApplicationContext(), this.getResources()
					.getString(R.string.no_network));
		} else {
			pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
			// BOTH enables pull-down and pull-up; pull-down only ends the refresh animation,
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
							MyAnswerActivity.this.loadMoreMyAnswer();
						}

					});
			ListView my_answer_list_view = pullToRefreshListView
					.getRefreshableView();
			no_my_answer = (TextView) findViewById(R.id.no_my_answer);

			MyApp appState = ((MyApp) this.getApplicationContext());
			adapter = new CustomMyAnswerListAdapter(
					this.getApplicationContext(), appState.getLoginId(),
					questionIdList, answerIdList, titleList, voteList,
					summaryList);
			my_answer_list_view.setAdapter(adapter);

			// firstLoad true makes this the only load that shows a blocking progress dialog.
			MyAnswerTask myanswertask = new MyAnswerTask(this, true);
			myanswertask.execute(appState.getLoginId());

			my_answer_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(
							MyAnswerActivity.this.getApplicationContext(), AnswerDetailActivity.class);
					// The pull-to-refresh list puts its header at position 0, so position 1 maps
					// to index 0 of answerIdList; the id is passed as a String extra.
					intent.putExtra("id", String.valueOf(answerIdList.get(position - 1)));
					MyAnswerActivity.this.startActivity(intent);
				}
			});
		}
	}

	/**
	 * With a page size of 10 and a last page of 10 answers, the next pull-up asks for page 1;
	 * after a page of 7, hasMore is false and a pull-up only ends the refresh animation.
	 */
	public void loadMoreMyAnswer() {
		if (hasMore) {
			page++;
			MyApp appState = ((MyApp) this.getApplicationContext());
			MyAnswerTask myanswertask = new MyAnswerTask(this, false);
			myanswertask.execute(appState.getLoginId());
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
		MyApp appState = ((MyApp) this.getApplicationContext());
		// A user who is no longer logged in gets a message and the screen closes instead of
		// reloading.
		if (!appState.isLogin()) {
			Utils.showMsg(this.getApplicationContext(), "未登录");
			this.finish();
		} else {
			if (appState.isAddAnswer()) {
				// Each flag is cleared before reloading, with the flags after it, so however many
				// changes were made one reload from page 0 runs. firstLoad is false, so no dialog is
				// shown.
				appState.setAddAnswer(false);
				appState.setAddDraft(false);
				appState.setVoteAnswer(false);
				questionIdList.clear();
				answerIdList.clear();
				titleList.clear();
				voteList.clear();
				summaryList.clear();
				adapter.notifyDataSetChanged();
				// Page and hasMore are reset before the task starts, so the reload asks for page 0
				// and paging works again afterwards.
				page = 0;
				hasMore = true;
				MyAnswerTask myanswertask = new MyAnswerTask(this, false);
				myanswertask.execute(appState.getLoginId());
			} else if (appState.isAddDraft()) {
				// A draft change clears its own flag and the vote flag, then reloads from page 0
				// the same way.
				appState.setAddDraft(false);
				appState.setVoteAnswer(false);
				questionIdList.clear();
				answerIdList.clear();
				titleList.clear();
				voteList.clear();
				summaryList.clear();
				adapter.notifyDataSetChanged();
				page = 0;
				hasMore = true;
				MyAnswerTask myanswertask = new MyAnswerTask(this, false);
				myanswertask.execute(appState.getLoginId());
			} else if (appState.isVoteAnswer()) {
				// A vote change alone clears only its flag before the same page-0 reload.
				appState.setVoteAnswer(false);
				questionIdList.clear();
				answerIdList.clear();
				titleList.clear();
				voteList.clear();
				summaryList.clear();
				adapter.notifyDataSetChanged();
				page = 0;
				hasMore = true;
				MyAnswerTask myanswertask = new MyAnswerTask(this, false);
				myanswertask.execute(appState.getLoginId());
			}
		}
	}

	public void cancel(View view) {
		this.finish();
	}

	class MyAnswerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		/**
		 * Later loads pass false, leaving pdialog null, which is why onPostExecute checks it
		 * before dismissing.
		 */
		public MyAnswerTask(Context context, boolean firstLoad) {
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
			// page, count and loginId go in the query string; the POST carries no body. The page
			// field is read here, in the background, at the time the request runs.
			HttpPost request = new HttpPost(Constants.MY_ANSWER_URL + "?page="
					+ page + "&count=" + count + "&loginId=" + params[0]);
			try {
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// A non-200 reply or exception gives status 1 with an errno other than 500, so the
			// system error message is shown and the page is given back below.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (pdialog != null) {
				pdialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(MyAnswerActivity.this
								.getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(MyAnswerActivity.this
								.getApplicationContext(), "系统异常");
					}
					// A failed pull-up gives its page back, so the next pull-up asks for it again.
					if (page > 0) {
						page--;
					}
					pullToRefreshListView.onRefreshComplete();
				} else if (json.getInt("status") == 0) {
					JSONArray answerList = json.getJSONObject("result").getJSONArray("answerList");
					// A short page, such as 7 answers when count is 10, means no further page
					// exists.
					if (answerList.length() < count) {
						hasMore = false;
					}

					// Only an empty first page switches to the empty text. An empty later page
					// just stops paging, and a page with answers shows the list without that text.
					if (page == 0 && answerList.length() == 0) {
						// The list is hidden and only the empty text remains visible for this
						// case.
						pullToRefreshListView.setVisibility(View.GONE);
						no_my_answer.setText(R.string.no_my_answer);
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					} else {
						pullToRefreshListView.setVisibility(View.VISIBLE);
						// The empty text is cleared so it does not stay on screen once answers
						// exist.
						no_my_answer.setText("");
						for (int i = 0; i < answerList.length(); i++) {
							JSONObject answer = (JSONObject) answerList
									.get(i);
							questionIdList.add(answer.getInt("qid"));
							answerIdList.add(answer.getInt("id"));
							titleList.add(answer.getString("questionTitle"));
							// A draft answer shows the label "草稿" in place of its vote value;
							// published answers show stVote.
							if (answer.getInt("draft") == 0) {
								voteList.add(answer.getString("stVote"));
							} else {
								voteList.add("草稿");
							}
							// The summary is passed through Utils.getPlainContent before it
							// reaches the adapter.
							summaryList.add(Utils.getPlainContent(answer
									.getString("summary")));
						}
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					}
				}
			} catch (Exception e) {
				// If a field is missing partway through a page, the rows already appended stay in
				// the lists and the refresh animation is still ended here.
				e.printStackTrace();
				pullToRefreshListView.onRefreshComplete();
			}
		}
	}

}

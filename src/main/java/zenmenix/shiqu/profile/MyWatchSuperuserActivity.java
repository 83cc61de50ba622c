/*
 * Shows the users that the signed-in user follows as a paged list that grows by pulling up, and
 * opens a user's detail screen on tap. onCreate sets up the list and loads page 0, and each
 * pull-up advances page and runs MyWatchSuperuserTask. onPostExecute appends id, head picture,
 * user name and introduction to four parallel lists that share one index per user. onResume clears
 * those lists and reloads page 0 once the app-wide unfollow flag is set.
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
import zenmenix.shiqu.adapter.CustomMyWatchSuperuserListAdapter;
import zenmenix.shiqu.user.UserDetailActivity;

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

public class MyWatchSuperuserActivity extends BaseActivity {
	private PullToRefreshListView pullToRefreshListView;
	private CustomMyWatchSuperuserListAdapter adapter;
	/**
	 * Parallel lists indexed alike; idList is kept for taps and is not handed to the adapter.
	 */
	private List<String> idList = new ArrayList<String>();;
	private List<String> picList = new ArrayList<String>();
	private List<String> usernameList = new ArrayList<String>();
	private List<String> introduceList = new ArrayList<String>();
	private TextView no_my_watch_superuser;
	/**
	 * Zero-based page of the latest request, read by doInBackground when the task runs.
	 */
	private int page = 0;
	/**
	 * Turns false after a short page; from then on a pull-up only ends the indicator.
	 */
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_watch_superuser);
		// The first load already leaves out a user unfollowed before the screen opened, so onResume
		// must not load page 0 a second time for it.
		((MyApp) getApplicationContext()).setIsCancelFollowUser(false);

		// With no network nothing below is set up, so the list, adapter and first load are all
		// skipped.
		if (!Utils.isNetworkConnected(MyWatchSuperuserActivity.this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(
					R.string.no_network));
		} else {
			pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
			// Pull-down only closes its indicator here; pull-up fetches the next page.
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
							loadMoreMyWatchSuperuser();
						}

					});
			
			ListView my_watch_superuser_list_view = pullToRefreshListView
					.getRefreshableView();
			no_my_watch_superuser = (TextView) findViewById(R.id.no_my_watch_superuser);
			// Receives the same list objects that onPostExecute fills and onResume clears, so they
			// are only changed in place.
			adapter = new CustomMyWatchSuperuserListAdapter(
					getApplicationContext(), picList, usernameList, introduceList);
			my_watch_superuser_list_view.setAdapter(adapter);
			
			MyApp appState = ((MyApp) getApplicationContext());
			// true shows the loading dialog, which is used for this first load only.
			MyWatchSuperuserTask mywatchsuperusertask = new MyWatchSuperuserTask(this, true);
			mywatchsuperusertask.execute(appState.getLoginId());
			
			my_watch_superuser_list_view
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// List positions are one ahead of the data lists, so position 1 maps
							// to idList index 0.
							int index = position - 1;
							Intent intent = new Intent(getApplicationContext(),
									UserDetailActivity.class);
							intent.putExtra("id", idList.get(index));
							startActivity(intent);
						}
					});
		}

	}

	public void loadMoreMyWatchSuperuser() {
		if (hasMore) {
			// page is advanced before the task reads it; a failed reply rolls it back in
			// onPostExecute.
			page++;

			MyApp appState = ((MyApp) getApplicationContext());
			MyWatchSuperuserTask mywatchsuperusertask = new MyWatchSuperuserTask(
					this, false);
			mywatchsuperusertask.execute(appState.getLoginId());
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
	}

	class MyWatchSuperuserTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public MyWatchSuperuserTask(Context context, boolean firstLoad) {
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
			// A POST whose parameters all travel in the query string, the same as the question
			// list request; no body is set.
			HttpPost request = new HttpPost(Constants.MY_WATCH_SUPERUSER_URL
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
			// A non-200 status or any exception yields this failure body, which leads to the
			// general error message because its errno is not 500.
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
			// pdialog exists only for the first load.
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
					JSONArray userList = json.getJSONObject("result")
							.getJSONArray("userList");
					// A reply with fewer than count users means no later page, so hasMore is
					// cleared.
					if (userList.length() < count) {
						hasMore = false;
					}
					// Only an empty first page swaps the list for the empty-state text; an empty
					// later page adds nothing.
					if(page == 0 && userList.length() == 0) {
						pullToRefreshListView.setVisibility(View.GONE);
						no_my_watch_superuser
							.setText(R.string.no_my_watch_superuser);
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					} else {
						for (int i = 0; i < userList.length(); i++) {
							JSONObject user = (JSONObject) userList.get(i);
							idList.add(user.getString("id"));
							picList.add(user.getString("headPic"));
							usernameList.add(user.getString("userName"));
							introduceList.add(user.getString("introduce"));
						}
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					}
				}
			} catch (Exception e) {
				// A bad reply still ends the indicator; users appended before the error remain in
				// the lists.
				e.printStackTrace();
				pullToRefreshListView.onRefreshComplete();
			}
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
		// Reports the resume to Umeng analytics, paired with onPause.
		MobclickAgent.onResume(this);
		
		MyApp appState = ((MyApp) getApplicationContext());
		if (appState.isCancelFollowUser()) {
			// The flag is cleared first so that this reload runs once per unfollow.
			appState.setIsCancelFollowUser(false);
			idList.clear();
			picList.clear();
			usernameList.clear();
			introduceList.clear();
			adapter.notifyDataSetChanged();
			// reload from the first page
			page = 0;
			hasMore = true;
			// No dialog is shown for this reload.
			MyWatchSuperuserTask mywatchsuperusertask = new MyWatchSuperuserTask(
					this, false);
			mywatchsuperusertask.execute(appState.getLoginId());
		}
	}

	public void cancel (View view) {
		// Closes this screen; the View parameter fits it to a click handler.
		finish();
	}
}

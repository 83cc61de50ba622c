/*
 * Shows a paged goods list fetched from a server and opens a tapped item's link in a web view.
 * onCreate sets up the pull-to-refresh view and list, then starts a GetGoodsTask for page 0 with a
 * progress dialog; each pull-up calls loadMoreGoods, which advances page and starts a task without
 * a dialog. The task reads the shared page and count fields on its background thread, and back on
 * the UI thread appends the parsed goods to goodsList, which the adapter holds. When the network
 * is down at creation, no views are set up and no task starts.
 */
package zenmenix.shiqu.goods;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.WebviewActivity;
import zenmenix.shiqu.adapter.CustomGoodsListAdapter;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class GoodsStoreActivity extends BaseActivity {
	private ListView goods_list_view;
	private CustomGoodsListAdapter customGoodsListAdapter;
	private PullToRefreshScrollView pullToRefreshListView;
	private List<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * Zero-based page index sent with each request; loadMoreGoods raises it before its task
	 * starts, and a failed load-more lowers it again.
	 */
	private int page = 0;
	/**
	 * Cleared once a response holds fewer than count items; from then on a pull-up only closes the
	 * indicator.
	 */
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_store);
		if(!Utils.isNetworkConnected(this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		} else {
			pullToRefreshListView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_listview);
			// BOTH enables pull-down and pull-up, but pull-down only closes the indicator and
			// reloads nothing.
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>(){

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					pullToRefreshListView.onRefreshComplete();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					loadMoreGoods();
				}});
			goods_list_view = (ListView) findViewById(R.id.goods_list_view);
			// The adapter is given goodsList itself, so the rows change only when that list is
			// appended to and notifyDataSetChanged runs.
			customGoodsListAdapter = new CustomGoodsListAdapter(this, getApplicationContext(), goodsList, false);
	        goods_list_view.setAdapter(customGoodsListAdapter);
	        MyApp appState = ((MyApp)getApplicationContext());
	    	GetGoodsTask getgoodstask = new GetGoodsTask(this, true);
			getgoodstask.execute(new String[] {appState.getLoginId()});
			goods_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent i = new Intent(getApplicationContext(), WebviewActivity.class);
					i.putExtra("title", "宝贝详情");
					// position indexes goodsList directly, with no header offset as the my-goods
					// screen uses.
					i.putExtra("url", goodsList.get(position).getLink());
					startActivity(i);
				}
				
			});
		}
	}
	/**
	 * With page 0 loaded in full, page becomes 1 and a task without a dialog fetches it; once
	 * hasMore is false nothing is requested.
	 */
	public void loadMoreGoods(){
		if(hasMore){
			page++;
			MyApp appState = ((MyApp)getApplicationContext());
	    	GetGoodsTask getgoodstask = new GetGoodsTask(this, false);
	        getgoodstask.execute(new String[] {appState.getLoginId()});
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		if(!Utils.isNetworkConnected(this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		} else {
			MyApp appState = ((MyApp)getApplicationContext());
			if(appState.isJustLogin()){
				appState.setJustLogin(false);
			}
		}
	}
	public void cancel(View v) {
		super.finish();
	}
	class GetGoodsTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		/**
		 * Only the first load gets a progress dialog, and onPostExecute relies on a null dialog to
		 * recognise a load-more.
		 */
		public GetGoodsTask(Context context, boolean firstLoad) {
			if(firstLoad){
				pdialog = new ProgressDialog(context, 0);
				pdialog.setMessage("加载中");
				pdialog.show();
			}
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... args) {
			// page is read here on the worker thread, after loadMoreGoods has already advanced it.
			HttpGet hpg = new HttpGet(Constants.GOODS_STORE_URL + "?page=" + page + "&count=" + count + "&loginId=" + args[0]);
			HttpResponse response = null;
			DefaultHttpClient hpc = new DefaultHttpClient();
			try {
				response = hpc.execute(hpg);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// Any non-200 reply or thrown exception falls through to this status-1 body, so
			// onPostExecute handles every transport failure through its status check.
			return "{status:1, errno:1234}"; // use 1234 as the "unknown error" flag
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			if(pdialog != null){
				pdialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(result);
				// On status 1 a message is shown and the refresh indicator is closed.
				if(json.getInt("status") == 1){
					pullToRefreshListView.onRefreshComplete();
					// A failed load-more (the only task without a dialog) gives its page back.
					if(pdialog == null){
						page--;
					}
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if(json.getInt("status") == 0){
					JSONObject jsonResult = json.getJSONObject("result");
					JSONArray jsonGoodsList = jsonResult.getJSONArray("goodsList");
					// A short page marks the end: with count 10, a reply of 7 items sets hasMore
					// false, while exactly 10 keeps it true and allows one more request.
					if(jsonGoodsList.length() < count){
						hasMore = false;
					}
					goodsList.addAll(Utils.convertJSONtoGoods(jsonGoodsList));
					customGoodsListAdapter.notifyDataSetChanged();
					Utils.setListViewHeightBasedOnChildren(goods_list_view);
					pullToRefreshListView.onRefreshComplete();
				}
			} catch (Exception e) {
				// A malformed body or missing key still closes the indicator, but page is not
				// rolled back here.
				pullToRefreshListView.onRefreshComplete();
				e.printStackTrace();
			}
		}
	}
}

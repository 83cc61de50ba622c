/*
 * Lists the goods tied to the logged-in user, page by page, and opens the question behind a tapped
 * item. A first MyGoodsTask with a progress dialog loads page 0, then pull-ups start tasks without
 * a dialog that advance the shared page field. Results are appended to goodsList, which the
 * adapter displays; an empty first page instead hides the list and fills the no_my_goods text.
 * When the network is down at creation nothing is set up.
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
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomMyGoodsListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class MyGoodsActivity extends BaseActivity {
	private TextView no_my_goods;
	private CustomMyGoodsListAdapter adapter;
	private PullToRefreshListView pullToRefreshListView;
	private List<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * Zero-based page sent with each request; raised before a load-more runs and lowered again if
	 * that load fails.
	 */
	private int page = 0;
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {  
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_my_goods);
	  if(!Utils.isNetworkConnected(this)){
		  Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
	  } else {
		  pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		  pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		  pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			  @Override
			  public void onPullDownToRefresh(
					  PullToRefreshBase<ListView> refreshView) {
				  pullToRefreshListView.onRefreshComplete();
			  }
			  @Override
			  public void onPullUpToRefresh(
					  PullToRefreshBase<ListView> refreshView) {
				  loadMoreMyGoods();
			  }});
		  // The adapter and click listener go on the inner list view that the pull-to-refresh
		  // wrapper hosts, not on the wrapper itself.
		  ListView my_goods_list_view = pullToRefreshListView.getRefreshableView();
		  no_my_goods = (TextView) findViewById(R.id.no_my_goods);
		  adapter = new CustomMyGoodsListAdapter(getApplicationContext(), goodsList);
		  my_goods_list_view.setAdapter(adapter);
		  MyApp appState = ((MyApp)getApplicationContext());
		  MyGoodsTask mygoodstask = new MyGoodsTask(this, true);
		  mygoodstask.execute(new String[] {appState.getLoginId()});
		  my_goods_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view,
					  int position, long id) {
				  Intent i = new Intent(getApplicationContext(), GoodsQuestionActivity.class);
				  // Row positions are taken to start one past goodsList: tapping position 1 opens
				  // goodsList.get(0), whose question id is passed as a string extra.
				  i.putExtra("qid", String.valueOf(goodsList.get(position-1).getQuestionId()));
				  startActivity(i);
			  }		
		  });
	  }
	}
	/**
	 * Only closes the indicator once hasMore is false; otherwise moves to the next page before the
	 * task reads it.
	 */
	public void loadMoreMyGoods(){
		if(hasMore){
			page++;
			MyApp appState = ((MyApp)getApplicationContext());
			MyGoodsTask mygoodstask = new MyGoodsTask(this, false);
	        mygoodstask.execute(new String[] {appState.getLoginId()});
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
	public void cancel(View v) {
		super.finish();
	}
	class MyGoodsTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		/**
		 * The dialog exists only for the first load, which lets onPostExecute tell a load-more
		 * apart by its null dialog.
		 */
		public MyGoodsTask(Context context, boolean firstLoad) {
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
			HttpGet hpg = new HttpGet(Constants.MY_GOODS_URL + "?page=" + page + "&count=" + count + "&loginId=" + args[0]);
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
			// Non-200 replies and exceptions both end here as status 1, so onPostExecute treats
			// them as a failed load.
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
				if(json.getInt("status") == 1){
					pullToRefreshListView.onRefreshComplete();
					// A failed load-more (the only task without a dialog) gives its page back.
					if(pdialog == null){
						page--;
					}
					// errno 500 from the server gets its own message; every other errno, including
					// the local fallback, shows the general one.
					if(json.getInt("errno") == 500){
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(json.getInt("status") == 0){
					JSONObject jsonResult = json.getJSONObject("result");
					JSONArray jsonGoodsList = jsonResult.getJSONArray("goodsList");
					// With count 10, a reply of 4 items ends paging, while a full 10 keeps hasMore
					// true.
					if(jsonGoodsList.length() < count){
						hasMore = false;
					}
					// Only an empty first page counts as having no goods, hiding the list and
					// showing the empty-state text; an empty later page just appends nothing and
					// closes the indicator.
					if(page==0 && jsonGoodsList.length() == 0){
						pullToRefreshListView.setVisibility(View.GONE);
						no_my_goods.setText(R.string.no_my_goods);
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					} else {
						goodsList.addAll(Utils.convertJSONtoGoods(jsonGoodsList));
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					}
				}
			} catch (Exception e) {
				// Parsing errors close the indicator without restoring page.
				pullToRefreshListView.onRefreshComplete();
				e.printStackTrace();
			}
		}
	}
}

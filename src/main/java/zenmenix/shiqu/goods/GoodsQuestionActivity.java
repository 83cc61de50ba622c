/*
 * Lists goods linked to one question id in pages, inside a pull-to-refresh wrapper. Pulling up
 * loads the next page, and pulling down only ends the refresh. loadMoreGoods and GetGoodsTask
 * share the fields page, count, hasMore and goodsList. page is raised before a request and lowered
 * again when a load-more gets status 1. On success the new page is appended to goodsList, which is
 * the same list the adapter holds. The header title is taken from the first item, and the ListView
 * height is then measured again.
 */
package zenmenix.shiqu.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.WebviewActivity;
import zenmenix.shiqu.adapter.CustomGoodsListAdapter;
import zenmenix.shiqu.question.QuestionDetailActivity;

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

public class GoodsQuestionActivity extends BaseActivity {
	/**
	 * The refresh wrapper; both pull directions are enabled on it in onCreate.
	 */
	private PullToRefreshScrollView pullToRefreshListView;
	private ListView goods_list_view;
	private LinearLayout layout_question_title;
	private CustomGoodsListAdapter customGoodsListAdapter;
	private TextView textview_question_title;
	/**
	 * This same instance is passed to the adapter, so addAll followed by notifyDataSetChanged
	 * shows the new rows.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	
	private String question_id;
	
	/**
	 * Zero-based; the first request asks for page 0.
	 */
	private int page = 0;
	/**
	 * Cleared once a page returns fewer than count items and never set back to true.
	 */
	private boolean hasMore = true;
	private int count = Utils.COUNT_PER_PAGE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_question);
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}else{
			// header
			layout_question_title = (LinearLayout)findViewById(R.id.layout_question_title);
			textview_question_title = (TextView)findViewById(R.id.textview_question_title);
			
			Intent intent = getIntent();
			question_id = intent.getStringExtra("qid");
			String source = intent.getStringExtra("source");
			// not show title when entry from question detail
			if (source != null && source.equals("question_detail")) {
				layout_question_title.setVisibility(View.GONE);
			}
			
			// pull list refresh
			pullToRefreshListView = (PullToRefreshScrollView)findViewById(R.id.pull_to_refresh_listview);
			// BOTH is needed for pull-up to fire onPullUpToRefresh; pull-down is allowed but its
			// callback ends the refresh at once.
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);	
			pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					pullToRefreshListView.onRefreshComplete(); // disable pull down refresh
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					loadMoreGoods();
				}
				
			});
			
			// list view
			goods_list_view = (ListView)findViewById(R.id.goods_list_view);
			customGoodsListAdapter = new CustomGoodsListAdapter(this, getApplicationContext(), goodsList, false);
			goods_list_view.setAdapter(customGoodsListAdapter);
			goods_list_view.setFocusable(false);
			
			//get goods
			MyApp appState = ((MyApp)getApplicationContext());
			GetGoodsTask getgoodstask = new GetGoodsTask();
			// The first load runs with page still 0.
			getgoodstask.execute(appState.getLoginId());
			
			goods_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {					
					Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
					intent.putExtra("title", "宝贝详情");
					// The position indexes goodsList directly, so it relies on the adapter showing
					// that list in order.
					intent.putExtra("url", goodsList.get(position).getLink());
					startActivity(intent);
				}
			});
		}
	}
	
	public void loadMoreGoods(){
		// page is incremented before the task runs, and doInBackground reads it from the field.
		// After the first load, one pull-up requests page 1.
		if (hasMore) {
			page = page + 1; // page plus 1
			MyApp appState = ((MyApp)getApplicationContext());
			GetGoodsTask getgoodstask = new GetGoodsTask();
			getgoodstask.execute(appState.getLoginId());
		}else{
			// With no more pages, a pull-up only ends the refresh animation.
			pullToRefreshListView.onRefreshComplete(); // disable pull up refresh
		}
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);		 
	}
	public void onResume() {
		super.onResume();		
		MobclickAgent.onResume(this);	
	}
	
	public void cancel(View v){
		finish();
	}
	
	public void questionDetail(View v){
		Intent intent = new Intent(GoodsQuestionActivity.this, QuestionDetailActivity.class);
		// The question id from the qid extra is passed on under the key id.
		intent.putExtra("id", question_id);
		startActivity(intent);
	}
	
	class GetGoodsTask extends AsyncTask<String, Integer, String> {
		
		public GetGoodsTask(){	}

		@Override 
		protected String doInBackground(String... params) {
			// qid, page, count and loginId are appended to the URL as they are; page and count are
			// read when this runs on the background thread.
			HttpGet request = new HttpGet(Constants.GOODS_QUESTION_URL + "?qid=" + question_id + "&page=" + page + "&count=" + count + "&loginId=" + params[0]);
			
			try { 
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				if(httpResponse.getStatusLine().getStatusCode() ==200) {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					return strResult;
				}
			}
			catch (Exception e) {
				System.err.println(e.toString());
			}
			// Parsed as status 1, so the failure branch runs and rolls back a load-more page.
			return "{status:1, errno:1234}";
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
        @Override
        protected void onPostExecute(String result) {
        	try {
    			JSONObject json = new JSONObject(result);
    			if(json.getInt("status")==1) {
    				pullToRefreshListView.onRefreshComplete();
    				// A failed load-more (page above 0) gives its page back.
    				if (page > 0) {
    					page = page - 1;
    				}
					Utils.showMsg(getApplicationContext(), "系统异常");
    			} else if(json.getInt("status")==0) {
    				JSONObject jsonResult = json.getJSONObject("result");
    				JSONArray goodsArray = jsonResult.getJSONArray("goodsList");
    				
    				// If count were 10 and 7 goods came back, hasMore becomes false, and the next
    				// pull-up only ends the refresh.
    				if (goodsArray.length() < count) {
						hasMore = false;
					}
    				
    				// Appends to what is already loaded, so earlier pages stay above the new one.
    				goodsList.addAll(Utils.convertJSONtoGoods(goodsArray));
    				
    				// question title
    				if (goodsList.size() > 0) {
    					Goods goods = goodsList.get(0);
    					textview_question_title.setText(goods.getQuestionTitle());
					}
    				
    				customGoodsListAdapter.notifyDataSetChanged();
    				// Measured again after the data change so the list's height counts the rows
    				// just added.
    				Utils.setListViewHeightBasedOnChildren(goods_list_view);
    				pullToRefreshListView.onRefreshComplete();
					// Every successful load, load-more included, resets the pull offset of the
					// wrapper; the scroll view inside keeps the user's place.
					pullToRefreshListView.scrollTo(0, 0);
    			}
    		} catch (Exception e) { 
    			// Ends the refresh so the pull indicator does not stay spinning after a parse
    			// error.
    			pullToRefreshListView.onRefreshComplete();
    			e.printStackTrace();
    		}
        }

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
}

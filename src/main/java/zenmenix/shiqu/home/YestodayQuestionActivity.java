/*
 * Shows a paged list of questions fetched from the server. The first page loads at creation behind
 * a progress dialog. Each pull-up loads the next page through the same task type without a dialog
 * and appends it to the parallel lists. Pull-down only ends the refresh indicator and does not
 * reload. page and hasMore are shared between the activity and its tasks, and whether a task has a
 * dialog tells onPostExecute if it was the first load or a load-more.
 */
package zenmenix.shiqu.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomYestodayQuestionListAdapter;
import zenmenix.shiqu.question.QuestionDetailActivity;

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

public class YestodayQuestionActivity extends BaseActivity {
	
	private PullToRefreshListView pullToRefreshListView;
	private CustomYestodayQuestionListAdapter adapter;
	/**
	 * Index i of every list is one question. idList is kept out of the adapter and used only to
	 * open the clicked question.
	 */
	private List<String> idList = new ArrayList<String>();
	private List<String> picList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private List<String> answerCountList = new ArrayList<String>();
	private List<String> recommendCountList = new ArrayList<String>();
	
	/**
	 * The first request uses page 0. Each pull-up increments page before its request and
	 * decrements it again when that request fails, and doInBackground reads page when it runs.
	 */
	private int page = 0;
	/**
	 * Becomes false once a page returns fewer than count questions; after that, pull-ups only end
	 * the refresh indicator.
	 */
	private boolean hasMore = true;
	/**
	 * Page size, sent as the count parameter and compared with each reply's length.
	 */
	private int count = Utils.COUNT_PER_PAGE;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yestoday_question);
        
        if(!Utils.isNetworkConnected(YestodayQuestionActivity.this)) {
        	Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        } else {
        	pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        	pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        	pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            	
            	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            		// No data is fetched on pull-down; this call only ends the indicator the
            		// gesture started.
            		pullToRefreshListView.onRefreshComplete();
            	}
            	
            	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            		loadMoreYestodayQuestion();
            	}
            });
        	ListView yestoday_question_list_view = pullToRefreshListView.getRefreshableView();
        	adapter = new CustomYestodayQuestionListAdapter(getApplicationContext(),
        			picList, titleList, answerCountList, recommendCountList);
        	yestoday_question_list_view.setAdapter(adapter);
        	// The first load passes true so a dialog is shown, and page stays 0.
        	YestodayQuestionTask yestodayquestiontask = new YestodayQuestionTask(YestodayQuestionActivity.this, true);
		    yestodayquestiontask.execute();
		    
		    yestoday_question_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(getApplicationContext(), QuestionDetailActivity.class);
					// position counts the pull-to-refresh header row
					intent.putExtra("id", idList.get(position - 1));
					startActivity(intent);
				}
        		
			});
        }
    }
	
	/**
	 * For example, after page 0 arrives full, a pull-up sets page to 1 and requests it. If that
	 * request fails with status 1, page goes back to 0.
	 */
	public void loadMoreYestodayQuestion() {
		if(hasMore) {
			page ++;
			YestodayQuestionTask yestodayquestiontask = new YestodayQuestionTask(YestodayQuestionActivity.this, false);
		    yestodayquestiontask.execute();
		} else {
			// The refresh must still be completed here, or the pull-up indicator would keep
			// spinning with no request behind it.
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
    }
	
	public void cancel(View view) {
		finish();
	}
	
	class YestodayQuestionTask extends AsyncTask<String, Integer, String> {
	    ProgressDialog pdialog;
	    
	    @Override
		protected void onCancelled() {
			super.onCancelled();
		}
	 
		/**
		 * With firstLoad false, pdialog stays null, and onPostExecute relies on that null to
		 * recognise a load-more.
		 */
		public YestodayQuestionTask(Context context, boolean firstLoad) {
			if(firstLoad) {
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
			String result = "";
			
			// page is read when the background work runs, so it reflects the increment made in
			// loadMoreYestodayQuestion.
			HttpGet request = new HttpGet(Constants.YESTODAY_QUESTION_URL + "?page=" + page + "&count=" + count);
			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
	            	result = EntityUtils.toString(response.getEntity());
	            } else {
	            	result = "{status:1, errno:1234}";
	            }
			} catch (Exception e) {
				 System.err.println(e.toString());
				 result = "{status:1, errno:1234}";
			}
			
			
			return result;
		}
	 
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
	 
		@Override
		protected void onPostExecute(String result) {
			// A load-more has no dialog, so the null check skips dismissal for it.
			if(pdialog != null && !isDestroyed()) {
				pdialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
					pullToRefreshListView.onRefreshComplete();
					// A failed load-more gives its page back, so the next pull asks for it again.
					if(pdialog == null) {
						page --;
					}
				} else if(json.getInt("status") == 0) {
					JSONArray questionList = json.getJSONObject("result").getJSONArray("questionList");
					// With count 10, a reply of 7 sets hasMore to false. A reply of exactly 10
					// leaves it true, and the next pull may then return an empty page, which sets
					// it to false.
					if(questionList.length() < count) {
						hasMore = false;
					}
					// Questions are appended without clearing, so the list grows page by page.
					for(int i = 0 ; i < questionList.length() ; i ++) {
						JSONObject question = (JSONObject) questionList.get(i);
						idList.add(question.getString("id"));
						picList.add(question.getString("pic"));
						titleList.add(question.getString("title"));
						answerCountList.add(question.getString("stAnswer") + "个答案");
						recommendCountList.add(" • " + question.getString("stGoodAnswer") + "个推荐");
					}
					adapter.notifyDataSetChanged();
					pullToRefreshListView.onRefreshComplete();
				}
			} catch(Exception e) {
				e.printStackTrace();
				// A malformed reply still ends the refresh indicator.
				pullToRefreshListView.onRefreshComplete();
			}
		}
	}
}
